// Stand-in for the annotation of JSPF (Java Simple Plugin Framework, net.xeoh.plugins), which no
// Maven repository here serves: it marks a class as a plug-in for the host to find.
package net.xeoh.plugins.base.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PluginImplementation {
}
