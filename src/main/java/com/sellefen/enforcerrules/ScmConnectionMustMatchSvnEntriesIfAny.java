/*
 * Enforcer rule that compares the POM's scm.connection with the 'scm:svn:' form of the https URL
 * that SvnUtil reads from the working copy's .svn/entries, failing on any difference.
 */
package com.sellefen.enforcerrules;

import org.apache.maven.enforcer.rule.api.EnforcerRuleException;
import org.apache.maven.enforcer.rule.api.EnforcerRuleHelper;
import org.apache.maven.project.MavenProject;

/**
 * This rule is a NOP if the .svn/entries file is not present.
 *
 */
public class ScmConnectionMustMatchSvnEntriesIfAny extends AbstractRule {
	@Override
	public void doExecute(EnforcerRuleHelper helper) throws Exception {
		final MavenProject mavenProject = (MavenProject) helper.evaluate("${project}");
		final String expectedScmConnection = SvnUtil.grepScmConnectionFromSvnEntries(mavenProject);
		
		if (expectedScmConnection == null) {
			helper.getLog().info(".svn/entries file is not present or not readable ; rule ignored.");
			return;
		}
		// String.valueOf turns an undefined connection into the text 'null', which never equals
		// the expected 'scm:svn:https' value, so a missing connection fails the rule.
		final String actualScmConnection = String.valueOf(helper.evaluate("${project.scm.connection}"));

		if (!expectedScmConnection.equals(actualScmConnection)) {
			throw new EnforcerRuleException(String.format(
					"Wrong SCM connection '%s' ; '%s' was expected.", actualScmConnection, expectedScmConnection));
		}
		
	}
}
