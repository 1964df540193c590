package com.sellefen.enforcerrules;

/**
 * The svn "package" a project belongs to, guessed from its trunk url.
 */
enum SvnSection {
	UNKNOWN, RESEARCH, PETALS;

	/**
	 * Turns the segment after trunk/dev/ into its constant, ignoring case; a segment that names
	 * no constant gives UNKNOWN.
	 */
	static SvnSection fromString(final String svnSection) {
		for (final SvnSection section : values()) {
			if (section.name().equalsIgnoreCase(svnSection)) {
				return section;
			}
		}
		return UNKNOWN;
	}
}
