package ice.htmlbrowser;

/**
 * A hidden field: sent as the page gave it, never shown.
 */
class FormInputHidden implements FormEntry
{
protected FormInfo form;
private String name;
private String value;

FormInputHidden(FormInfo f, String n, String v)
{
	form = f;
	name = n;
	value = v;
	if (value == null) value = "";
}

public int getNumValues()
{
	return 1;
}

public String getName(int n)
{
	return name;
}

public String getValue(int n)
{
	return value;
}

public void reset()
{
}
}
