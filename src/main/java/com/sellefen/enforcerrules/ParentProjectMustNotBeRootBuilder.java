/*
 * Enforcer rule that fails when the current project's parent POM also lists modules, acting as an
 * aggregator as well; a project without a parent passes.
 */
package com.sellefen.enforcerrules;

import org.apache.maven.enforcer.rule.api.EnforcerRuleException;
import org.apache.maven.enforcer.rule.api.EnforcerRuleHelper;
import org.apache.maven.project.MavenProject;

/**
 * A parent project (strictu senso, i.e. a parent-pom) shouldn't aggregate
 * modules.
 */
public class ParentProjectMustNotBeRootBuilder extends AbstractRule {

	@Override
	protected void doExecute(final EnforcerRuleHelper helper) throws Exception {
		
		final MavenProject mavenProject = (MavenProject) helper
				.evaluate("${project}");
		
		final MavenProject parentMavenProject = mavenProject.getParent();

		if (parentMavenProject == null) {
			return; // never mind
		}
		
		// A single module entry in the parent is enough to fail; the current project's own modules
		// are not checked.
		if (!parentMavenProject.getModules().isEmpty()) {
			throw new EnforcerRuleException(
					String.format("Parent project %s:%s must not be a rootbuilder (aggregator) as well.", 
							parentMavenProject.getArtifactId(), 
							parentMavenProject.getVersion()));
		}


	}

}
