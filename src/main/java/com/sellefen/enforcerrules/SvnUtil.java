/*
 * Reads the repository URL of a project's working copy from its .svn/entries file and returns it
 * as a Maven 'scm:svn:' connection, or null when the file is absent, unreadable, has no https line
 * or fails while being read.
 */
package com.sellefen.enforcerrules;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.apache.maven.project.MavenProject;

final class SvnUtil {
	static String grepScmConnectionFromSvnEntries(MavenProject mavenProject) throws Exception {
		final File basedir = mavenProject.getBasedir();
		final File svnDir = new File(basedir, ".svn");
		final File svnEntriesFile = new File(svnDir, "entries");

		if (!svnEntriesFile.exists() || !svnEntriesFile.canRead()) {
			return null;
		}
		
		final String svnPath = grepSvnPathFromEntries(svnEntriesFile);
		if (svnPath == null) {
			return null;
		}
		return "scm:svn:" + svnPath;
	}

	private static final String grepSvnPathFromEntries(File svnEntriesFile) {

        try (BufferedReader br = new BufferedReader(new FileReader(svnEntriesFile))) {
            String line = null;
            while ((line = br.readLine()) != null) {
    			// The first line beginning with 'https' is taken as the repository URL, so URLs
    			// with other schemes are never found.
    			if (line.startsWith("https")) {
    				return line;
    			}
            }
            return null;

        } catch (FileNotFoundException e) {
            // Read errors give null, which callers treat the same as a missing file.
            return null;
        } catch (IOException e) {
            return null;
        }

	}

}
