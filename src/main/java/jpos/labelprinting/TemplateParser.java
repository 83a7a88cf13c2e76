package jpos.labelprinting;

/**
 * A template (of a label or a page) whose tokens, written {name}, replaceToken fills in.
 */
public class TemplateParser {

	private String text;

	public TemplateParser(String template) {
		text = template == null ? "" : template;
	}

	public void replaceToken(String token, String value) {
		// Every occurrence is replaced, and a null value removes the token.
		text = text.replace("{" + token + "}", value == null ? "" : value);
	}

	@Override
	public String toString() {
		return text;
	}
}
