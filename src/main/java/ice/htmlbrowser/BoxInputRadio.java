package ice.htmlbrowser;

import java.awt.CheckboxGroup;

/**
 * A radio button of a form: one of the group its NAME makes in the form; sends name=value
 * only while chosen. Without a VALUE a chosen button sends "on".
 */
class BoxInputRadio extends BoxInputCheckbox
{
private CheckboxGroup group;

BoxInputRadio(DocContainer d, FormInfo f, String n, String v, boolean checked)
{
	super(d, f, n, v, checked, f.getRadioGroup(n));
	group = checkbox.getCheckboxGroup();
}

public void reset()
{
	// A chosen button of a group cannot be unset by setState(false); the group lets it go.
	if (defaultState)
	{
		checkbox.setState(true);
	}
	else if (checkbox.getState())
	{
		group.setSelectedCheckbox(null);
	}
}
}
