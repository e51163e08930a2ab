/*
 * Tests that the scanner bean finds tile definition files under META-INF/tiles and reports them
 * through getDefinitions and getDetinifionsAsList. Each test builds one class path root in a
 * per-test temporary folder: a jar, a folder named like a jar, or a classes folder. It then starts
 * a context through TilesScannerExample.start and reads the bean. Some tests then call
 * setTilesPath and init, and read the results only after both calls.
 */
package com.valvivio.modules.tiles;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.io.ByteArrayResource;

class TilesClassPathDefinitionScannerTest {

	/**
	 * Every definition file gets these same bytes, because the assertions check only names, types
	 * and locations.
	 */
	private static final byte[] XML = "<tiles-definitions/>".getBytes(StandardCharsets.UTF_8);

	@TempDir
	Path dir;

	/** Writes a jar with its directory entries, which classpath*: scanning needs. */
	private String jar(String... files) throws IOException {
		// The name is fixed, so a second call in one test would overwrite the first jar.
		Path jar = dir.resolve("defs.jar");
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
			out.putNextEntry(new JarEntry("META-INF/"));
			out.putNextEntry(new JarEntry("META-INF/tiles/"));
			for (String file : files) {
				out.putNextEntry(new JarEntry("META-INF/tiles/" + file));
				out.write(XML);
			}
		}
		return jar.toString();
	}

	private static TilesClassPathDefinitionScanner scanner(String... roots) throws Exception {
		return TilesScannerExample.start(roots).getBean(TilesClassPathDefinitionScanner.class);
	}

	@Test
	void defaultScanListsEveryDefinitionInAJar() throws Exception {
		TilesClassPathDefinitionScanner scanner = scanner(jar("a.xml", "b.xml"));
		// Index 0 is expected to be a.xml, so this relies on the order the entries were written.
		assertEquals("a.xml", scanner.getDefinitions()[0].getFilename());
		assertEquals("b.xml", scanner.getDefinitions()[1].getFilename());
		assertEquals(Arrays.asList("classpath:/META-INF/tiles/a.xml", "classpath:/META-INF/tiles/b.xml"),
				scanner.getDetinifionsAsList());
	}

	@Test
	void explodedJarFolderIsListedFromItsRoot() throws Exception {
		// The directory is named defs.jar, but the class loader sees a folder, not a jar file.
		Path tiles = Files.createDirectories(dir.resolve("defs.jar/META-INF/tiles"));
		Files.write(tiles.resolve("c.xml"), XML);
		assertEquals(Collections.singletonList("classpath:/META-INF/tiles/c.xml"),
				scanner(dir.resolve("defs.jar").toString()).getDetinifionsAsList());
	}

	@Test
	void classesFolderIsListedFromItsRoot() throws Exception {
		Path tiles = Files.createDirectories(dir.resolve("classes/META-INF/tiles"));
		Files.write(tiles.resolve("d.xml"), XML);
		TilesClassPathDefinitionScanner scanner = scanner(dir.resolve("classes").toString());
		assertEquals(Collections.singletonList("classpath:/META-INF/tiles/d.xml"), scanner.getDetinifionsAsList());
		scanner.setTilesPath("classpath*:/META-INF/tiles/d.xml");
		// Rerunning init after setTilesPath rescans with the new location and replaces the earlier
		// result.
		scanner.init();
		assertEquals("UrlResource", scanner.getDefinitions()[0].getClass().getSimpleName());
		assertEquals(Collections.singletonList("classpath:/META-INF/tiles/d.xml"), scanner.getDetinifionsAsList());
	}

	@Test
	void tilesPathToOneClassPathResource() throws Exception {
		TilesClassPathDefinitionScanner scanner = scanner(jar("a.xml"));
		scanner.setTilesPath("classpath:/META-INF/tiles/a.xml");
		scanner.init();
		// A plain classpath: location gives no slash after the colon, unlike the scanned entries
		// above.
		assertEquals(Collections.singletonList("classpath:META-INF/tiles/a.xml"), scanner.getDetinifionsAsList());
	}

	@Test
	void unmatchedResourceTypeGivesAnEmptyEntry() throws Exception {
		AnnotationConfigApplicationContext ctx = TilesScannerExample.start();
		// The resolver is added after refresh and is used only when init resolves mem:x, giving a
		// resource that is neither URL nor class path based.
		ctx.addProtocolResolver((location, loader) -> location.equals("mem:x") ? new ByteArrayResource(XML) : null);
		TilesClassPathDefinitionScanner scanner = ctx.getBean(TilesClassPathDefinitionScanner.class);
		scanner.setTilesPath("mem:x");
		scanner.init();
		assertEquals(Collections.singletonList(""), scanner.getDetinifionsAsList());
	}
}
