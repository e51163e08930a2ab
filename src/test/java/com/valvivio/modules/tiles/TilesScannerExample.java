package com.valvivio.modules.tiles;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Example host: starts a Spring context that finds the scanner by scanning its package, with the
 * jars (or exploded jar folders) named on the command line on the context's class path, and prints
 * each entry of getDetinifionsAsList(), one a line.
 */
public class TilesScannerExample {

	public static AnnotationConfigApplicationContext start(String... roots) throws Exception {
		URL[] urls = new URL[roots.length];
		for (int i = 0; i < roots.length; i++) {
			urls[i] = new File(roots[i]).toURI().toURL();
		}
		AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
		ctx.setClassLoader(new URLClassLoader(urls, TilesScannerExample.class.getClassLoader()));
		ctx.scan("com.valvivio.modules.tiles");
		ctx.refresh();
		return ctx;
	}

	public static void main(String[] args) throws Exception {
		try (AnnotationConfigApplicationContext ctx = start(args)) {
			for (String definition : ctx.getBean(TilesClassPathDefinitionScanner.class).getDetinifionsAsList()) {
				System.out.println(definition);
			}
		}
	}
}
