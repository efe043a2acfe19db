/*
 * Maps each element kind to the two-character code stored at the start of its serialized bytes;
 * fromCode returns null for an unknown code.
 */
package com.quadavex.notebook.handwrite.element;

public enum ElementType {
	TEXTWORD("A0"),
	HANDWRITEWORD("A1"),
	BREAKLINE("A2"),
	SPACE("A3"),
	HANDWRITEWORD_A4("A4"),
	HANDWRITEWORD_A5("A5"),
	HANDWRITEWORD_A6("A6"),
	PIC_WORD("A7");

	ElementType(String code) {
		this.code = code;
	}

	String code;

	public static ElementType fromCode(String code) {
		for (ElementType t : ElementType.values()) {
			if (t.code.equals(code))
				return t;
		}
		return null;
	}
}
