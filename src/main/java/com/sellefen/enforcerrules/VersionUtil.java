package com.sellefen.enforcerrules;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.maven.model.Model;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;

final class VersionUtil {
	/**
	 * Returns the version that the POM file declares or, when it declares none, the version of
	 * its parent, as MavenProject.getVersion() does. It returns null when neither is there.
	 */
	static String findVersionInPom(File pomFile) throws Exception {
		final Model model;
		try (InputStream in = new FileInputStream(pomFile)) {
			model = new MavenXpp3Reader().read(in);
		}
		if (model.getVersion() == null && model.getParent() != null) {
			return model.getParent().getVersion();
		}
		return model.getVersion();
	}
}
