/*
 * Describes Document as a JavaBean for builder tools: the Document class is resolved once into a
 * static field, then reflected into property descriptors (some marked bound), four method
 * descriptors, an icon chosen by requested kind, and a bean descriptor with a display name.
 * Reflection failures surface as Errors rather than checked exceptions.
 */
package ice.htmlbrowser;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.EventSetDescriptor;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class DocumentBeanInfo extends SimpleBeanInfo {
    static Class documentClass;

    /**
     * If Document cannot be found, loadClass throws NoClassDefFoundError here, so this class's
     * static initialization fails.
     */
    private static final Class beanClass = documentClass != null ?
    documentClass :
    (documentClass = loadClass("ice.htmlbrowser.Document"));
    
    public Image getIcon(int type) {
		if (type == BeanInfo.ICON_COLOR_16x16) {
		    return loadImage("ibicon16.gif");
		}
		else if (type == BeanInfo.ICON_MONO_16x16) {
		    return loadImage("ibicon16s.gif");
		}
		else if (type == BeanInfo.ICON_MONO_32x32) {
		    return loadImage("ibicon32s.gif");
		}
		else {
		    // Every other icon kind, including ICON_COLOR_32x32, falls through to this colour
		    // 32x32 image.
		    return loadImage("ibicon32.gif");
		}
    }
    
    public PropertyDescriptor[] getPropertyDescriptors() {
	try {
	    // The two-argument constructor needs both a getter and a setter, which is why Document
	    // keeps no-op setters such as setVersion and setParsingProgress.
	    PropertyDescriptor _version = new PropertyDescriptor ("version", beanClass);
	    PropertyDescriptor name = new PropertyDescriptor ("name", beanClass);
	    
	    PropertyDescriptor currentFrame = new PropertyDescriptor ("currentFrame", beanClass);
	    PropertyDescriptor currentLocation = new PropertyDescriptor ("currentLocation", beanClass);
	    // Explicit accessor names are needed because getDocumentBase returns a URL and Document
	    // has no setDocumentBase.
	    PropertyDescriptor documentBase = new PropertyDescriptor ("documentBase", beanClass,
								      "getDocumentBaseString", "setDocumentBaseString");
	    PropertyDescriptor documentTitle = new PropertyDescriptor ("documentTitle", beanClass);
	    PropertyDescriptor statusString = new PropertyDescriptor ("statusString", beanClass);
	    PropertyDescriptor parsingProgress = new PropertyDescriptor ("parsingProgress", beanClass);
	    // encoding is left unbound, matching setEncoding, which fires no property change.
	    PropertyDescriptor encoding = new PropertyDescriptor ("encoding", beanClass);
	    PropertyDescriptor proportionalFont = new PropertyDescriptor ("proportionalFont", beanClass);
	    PropertyDescriptor fixedFont = new PropertyDescriptor ("fixedFont", beanClass);
	    PropertyDescriptor scrollMode = new PropertyDescriptor ("scrollMode", beanClass);
	    
	    currentFrame.setBound(true);
	    currentLocation.setBound(true);
	    documentBase.setBound(true);
	    documentTitle.setBound(true);
	    statusString.setBound(true);
	    parsingProgress.setBound(true);
	    proportionalFont.setBound(true);
	    fixedFont.setBound(true);
	    scrollMode.setBound(true);
	    _version.setBound(false);
	    
	    // The first entry matters: getDefaultPropertyIndex returns 0, selecting currentFrame.
	    PropertyDescriptor rv[] = {currentFrame, currentLocation, documentBase, encoding, documentTitle, statusString,
				       parsingProgress, proportionalFont, fixedFont, scrollMode, _version, name};
	    return rv;
	}
	catch (Exception e) {
	    e.printStackTrace();
	    throw new Error(e.toString());
	}
    }
    
    public int getDefaultPropertyIndex() {
	return 0;
    }
    
    /**
     * Returning null tells the Introspector to find event sets by its own reflection.
     */
    public EventSetDescriptor[] getEventSetDescriptors() {
	return null;
    }
    
    static Class stringClass;
    
    public MethodDescriptor[] getMethodDescriptors() {
	try {
	    // A null parameter array asks getMethod for the no-argument overload.
	    MethodDescriptor htmlClear = new MethodDescriptor(beanClass.getMethod("htmlClear", null));
	    MethodDescriptor htmlInterrupt = new MethodDescriptor(beanClass.getMethod("htmlInterrupt", null));
	    // Two String parameters select htmlAppend(String source, String contentType), not the
	    // one-string overload.
	    MethodDescriptor htmlAppend = new MethodDescriptor(beanClass.getMethod("htmlAppend", new Class [] {
		(stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String")),
		    (stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String"))
		}));
	    MethodDescriptor gotoLocation = new MethodDescriptor(beanClass.getMethod("gotoLocation", new Class [] {
		(stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String"))
		}));
	    
	    MethodDescriptor rv[] = {htmlClear, htmlInterrupt, htmlAppend, gotoLocation};
	    return rv;
	}
	catch (Exception e) {
	    e.printStackTrace();
	    throw new Error("Missing method: " + e.getMessage());
	}
    }
    
    public BeanDescriptor getBeanDescriptor() {
	BeanDescriptor bd =  new BeanDescriptor(beanClass, null);
	bd.setDisplayName("HTML Document");
	return bd;
    }
    
    /**
     * Turns the checked ClassNotFoundException into an Error so it can be used in static field
     * initializers.
     */
    static Class loadClass(String name) {
	try {
	    return Class.forName(name);
	}
	catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }
}
