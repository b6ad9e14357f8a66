package ice.htmlbrowser;

/**
 * A text field of a form that shows '*' for each character.
 */
class BoxInputPassword extends BoxInputText
{
BoxInputPassword(DocContainer d, FormInfo f, String n, String v, int size, int maxlen)
{
	super(d, f, n, v, size, maxlen);
	textField.setEchoChar('*');
}
}
