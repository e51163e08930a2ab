package com.valvivio.modules.tiles;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

/**
 * Search Class Path for Tiles Definitions
 * 
 *
 */
@Component
public class TilesClassPathDefinitionScanner implements ApplicationContextAware {
	
	private static final Logger logger = LoggerFactory.getLogger(TilesClassPathDefinitionScanner.class);
	
	/**
	 * The "classpath*:" prefix matches the pattern in every classpath root, including each jar,
	 * not only the first match.
	 */
	private String tilesPath = "classpath*:/META-INF/tiles/*.xml";
	
	/**
	 * Need to pre-process Jar filePath and URL to build the 'mappingResources' path.
	 */
	private String filePathIndexDelimiter = ".jar";
	private String urlIndexDelimiter = ".jar!";
	
	private Resource [] definitions;


	private ApplicationContext ctx;
	
	public TilesClassPathDefinitionScanner() {
		logger.debug ("Instantiated ");
	}

	@Override
	public void setApplicationContext(ApplicationContext ctx)
			throws BeansException {
		this.ctx = ctx;
	}
	
	/**
	 * Spring runs this after setApplicationContext, so ctx is set before getResources is called.
	 */
	@PostConstruct
	public void init () {
		try {
			logger.debug ("Scanning Definitions ");
			// On IOException, definitions keep their previous value, which is null on a first
			// call.
			this.definitions = this.ctx.getResources(this.getTilesPath());
			logger.debug ("Scanned Definitions ");
		} catch (IOException e) {
			logger.error ("Exception while scanning for Tiles Resources");
			logger.error ("Tiles Resource Path: [{}]", this.getTilesPath(),  e);
		}
	}
	
	/**
	 * @return the tilesPath
	 */
	public String getTilesPath() {
		return tilesPath;
	}

	/**
	 * @param tilesPath the tilesPath to set
	 */
	public void setTilesPath(String tilesPath) {
		this.tilesPath = tilesPath;
	}
	
	
	/**
	 * @return the definitions
	 */
	public Resource[] getDefinitions() {
		return definitions;
	}
	/**
	 * Accesses XML Definitions as a List of Strings. These are formatted to be prefixed
	 * with "classpath:", allowing them to be easily consumed by external jars.
	 */
	public List <String> getDetinifionsAsList () {

		List <String> defs = new ArrayList <String> ();
		
		// Each resource adds exactly one entry, in the order getResources returned them. After an
		// IOException or an unmatched type, the unchanged initial path is added.
		for (Resource r : this.getDefinitions()) {
			String path = "";
			if (r instanceof org.springframework.core.io.ClassPathResource) {
				org.springframework.core.io.ClassPathResource c = (org.springframework.core.io.ClassPathResource)r;
				// A ClassPathResource already holds a classpath-relative path, so only the prefix
				// is added.
				path = "classpath:" + c.getPath();
			} else if (r instanceof org.springframework.core.io.UrlResource) {
				try {
					logger.debug ("Attempting to load from UrlResource ");
					/**
					 * Will read in the form: /path/to/jarfileName.jar!/classpath/to/resource
					 */
					String urlPath = r.getURL().getPath();
					/**
					 * Only want the classpath relative portion:
					 */
					int index = urlPath.indexOf(urlIndexDelimiter);
					urlPath = index < 0 ? classPathRelative(urlPath) : urlPath.substring(index + urlIndexDelimiter.length());
					// The part after the first ".jar!", or else after its class path folder, becomes the
					// entry; for example "/lib/a.jar!/META-INF/tiles/x.xml" gives "classpath:/META-INF/tiles/x.xml".
					path = "classpath:" + urlPath;
				} catch (IOException e) {
					logger.error ("Exception while attempting to get path from UrlResource", e);
				}
			} else if (r instanceof org.springframework.core.io.FileSystemResource) {
				try {
					logger.debug ("Attempting to load from FileSystemResource ");
					/**
					 * Will read in the form: /path/to/jarfileName.jar/classpath/to/resource
					 */
					String urlPath = r.getURL().getPath();
					/**
					 * Only want the classpath relative portion:
					 */
					int index = urlPath.indexOf(filePathIndexDelimiter);
					urlPath = index < 0 ? classPathRelative(urlPath) : urlPath.substring(index + filePathIndexDelimiter.length());
					path = "classpath:" + urlPath;
				} catch (IOException e) {
					logger.error ("Exception while attempting to get path from FileSystemResource", e);
				}
			} else {
				logger.error (r.getClass().getName());
				logger.error ("Could not load Resource Type:[{}]", r.getClass().getName());
				try {
					logger.error ("Resource URL: [{}]", r.getURL());
				} catch (IOException e) {
					logger.error ("Resource error when looking up URL. Message: [{}]", e.getMessage());
				}
			}
			logger.debug ("Adding Tiles Configuration: [{}]", path);
			defs.add(path);
		}
		
		return defs;
	}

	/**
	 * Cuts the class path folder (not a jar) that holds the file from its URL path.
	 */
	private String classPathRelative(String urlPath) throws IOException {
		for (java.net.URL root : java.util.Collections.list(this.ctx.getClassLoader().getResources(""))) {
			if (urlPath.startsWith(root.getPath())) {
				return urlPath.substring(root.getPath().length() - 1);
			}
		}
		return urlPath;
	}

	
}
