/*
 * Tracks the complex fields that are currently open, as a stack, while a traversal reports field
 * characters and instruction text. A BEGIN marker pushes a new ComplexField, SEPARATE marks the
 * innermost one, and END pops it. Instruction text is parsed with FieldInstruction, and its code
 * is added to the innermost open field. inField then asks whether any open field, at any depth,
 * carries a given code, so the answer depends on how far the traversal has got.
 */
package com.cydevia.ooxml.wml;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.docx4j.wml.FldChar;
import org.docx4j.wml.STFldCharType;
import org.docx4j.wml.Text;

public class ComplexFieldVisitor extends AbstractWmlVisitor {
		
	private List<ComplexField> complexFields = new ArrayList<>();
	
	/**
	 * With afterSeparate set, a field matches only once its SEPARATE marker has been seen. For
	 * example, with a HYPERLINK field open before its separator, ("HYPERLINK", false) gives true
	 * and ("HYPERLINK", true) gives false. A field with the code but no separator does not stop
	 * the loop.
	 */
	public boolean inField(String fieldCode, boolean afterSeparate) {
		for (ComplexField complexField : complexFields) {
			if (complexField.containsFieldCode(fieldCode)) {
				if (afterSeparate) {
					if (complexField.isAfterSeparate()) {
						return true;
					}
				}
				else {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isInComplexField() {
		return !complexFields.isEmpty();
	}
	
	@Override
	public void visitFieldChar(WmlNode<FldChar> fieldChar) {
		STFldCharType type = fieldChar.getNode().getFldCharType();
		switch (type) {
		case BEGIN:
			complexFields.add(new ComplexField());
			break;
		case SEPARATE:
			ComplexField complexField = complexFields.get(complexFields.size() - 1);
			complexField.setAfterSeparate();
			break;
		case END:
			// An END with no open field is ignored rather than popping an empty list.
			if (complexFields.size() > 0) {
				complexFields.remove(complexFields.size() - 1);
			}
		default:
			break;
		}
	}

	@Override
	public void visitInstrText(WmlNode<Text> instrText) {
		// Instruction text seen outside any field is dropped.
		if (!complexFields.isEmpty()) {
			ComplexField complexField = complexFields.get(complexFields.size() - 1);
			complexField.addInstruction(instrText.getNode().getValue());
		}
	}
	
	public static class ComplexField {
		
		private Set<String> fieldCodes = new HashSet<>();
		private boolean afterSeparate;

		/**
		 * Each piece of instruction text is parsed on its own, so only its first space-separated
		 * token is stored as a code.
		 */
		public void addInstruction(String instruction) {
			FieldInstruction fieldInstr = FieldInstruction.parse(instruction);
			if (fieldInstr != null && fieldInstr.getCode() != null) {
				fieldCodes.add(fieldInstr.getCode());
			}
		}

		public void setAfterSeparate() {
			afterSeparate = true;
		}

		public boolean isAfterSeparate() {
			return afterSeparate;
		}

		public boolean containsFieldCode(String fieldCode) {
			return fieldCodes.contains(fieldCode);
		}
		
	}

}
