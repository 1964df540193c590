package com.sellefen.enforcerrules;

import java.util.regex.Pattern;

import org.apache.maven.enforcer.rule.api.EnforcerRuleException;
import org.apache.maven.enforcer.rule.api.EnforcerRuleHelper;
import org.apache.maven.model.Scm;
import org.apache.maven.project.MavenProject;

/**
 * The purpose of these tests is to check if the numbering versions convention is respected
 * in the concerned SVNs.
 * 
 * There two possibilities :
 *  a. Trunk : ([0-9][0-9]*\.[0-9]+(\.0|)(-SNAPSHOT|)) or 0-SNAPSHOT
 *  X.Y[.0][-SNAPSHOT] where X is included between 0 and n and Y between 0 and n 
 *  b. Branches : [1-9][0-9]*\.[0-9]+(\.[1-9])(-SNAPSHOT)?
 *  X.Y.Z[-SNAPSHOT] where X is included between 1 and n, Y between 0 and n and Z between 1 and n 
 *
 */
public class VersionNumberConvention extends AbstractRule {

	/**
	 * matches() needs the whole version to fit. For example, "0-SNAPSHOT", "1.2" and
	 * "1.2.0-SNAPSHOT" pass, while "1.2.3" and "1-SNAPSHOT" fail.
	 */
	private static final Pattern majorTrunkVersionNumberPattern = Pattern
		.compile("0-SNAPSHOT|([0-9][0-9]*\\.[0-9]+(\\.0|)(-SNAPSHOT|))");
	
	/**
	 * The third part is a single digit from 1 to 9, so "1.2.3-SNAPSHOT" passes while "1.2.10" and
	 * "0.2.1" fail.
	 */
	private static final Pattern majorBranchesVersionNumberPattern = Pattern
		.compile("[1-9][0-9]*\\.[0-9]+(\\.[1-9])(-SNAPSHOT)?");
	
	
	

	@Override
	protected void doExecute(final EnforcerRuleHelper helper) throws Exception {

		final MavenProject mavenProject = (MavenProject) helper
				.evaluate("${project}");
		
		final Scm scm = mavenProject.getScm();
		// Unlike guessMavenProjectSvnSection, a missing scm fails this rule.
		if (scm == null || scm.getConnection() == null) {

            throw new EnforcerRuleException(String.format(
                    "Project %s:%s has no scm connection defined!",
                    mavenProject.getArtifactId(), mavenProject.getVersion()));
        }

        final String svnUrlStr = mavenProject.getScm().getConnection()
                .replaceAll("scm:svn:", "");

        // Trunk is tested first, so a URL containing both "trunk" and "branches" gets the trunk
        // rule. A URL containing neither is not checked.
        if (svnUrlStr.contains("trunk")) {
        	final String mavenProjectVersion = mavenProject.getVersion();
        	
			if (!majorTrunkVersionNumberPattern.matcher(mavenProjectVersion).matches()) {
			throw new EnforcerRuleException(
					String
							.format(
									"Project version %s does not match the trunk format 0-SNAPSHOT or X.Y[.0][-SNAPSHOT] where X is included between 0 and n and Y between 0 and n",
									mavenProjectVersion));
			}
        }
        else if (svnUrlStr.contains("branches")) {
        	final String mavenProjectVersion = mavenProject.getVersion();
        	
        	if (!majorBranchesVersionNumberPattern.matcher(mavenProjectVersion).matches()) {
        	throw new EnforcerRuleException(
        			String
        					.format(
        							"Project version %s does not match the branches format X.Y.Z[-SNAPSHOT] where X is included between 1 and n, Y between 0 and n and Z between 1 and n",
        							mavenProjectVersion));
        	}
        }


	}

}
