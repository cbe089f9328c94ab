// Stand-in for JSPF's plug-in discovery (Java Simple Plugin Framework, net.xeoh.plugins, not served
// by any Maven repository here): finds the classes marked @PluginImplementation on the class path.
package net.xeoh.plugins.base.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.xeoh.plugins.base.annotations.PluginImplementation;

public class ClassPathPlugins {
	private static final Logger LOG = Logger.getLogger(ClassPathPlugins.class.getName());
	/** The annotation's type descriptor, which the class file of every marked class holds. */
	private static final String MARK = "L" + PluginImplementation.class.getName().replace('.', '/') + ";"; //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * One new instance of each concrete class of the given type that is marked @PluginImplementation
	 * and sits in a directory or jar of the class path (java.class.path and the URLs of the context
	 * class loader). Only class files holding the annotation's name are loaded; a class that cannot
	 * be loaded or made is logged and left out.
	 */
	public static <P> List<P> getPlugins(Class<P> type) {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		List<P> plugins = new ArrayList<>();
		for (String className : markedClassNames(loader)) {
			try {
				Class<?> c = Class.forName(className, false, loader);
				if (c.isAnnotationPresent(PluginImplementation.class) && type.isAssignableFrom(c) && !Modifier.isAbstract(c.getModifiers())) {
					plugins.add(type.cast(c.getDeclaredConstructor().newInstance()));
				}
			} catch (ReflectiveOperationException | LinkageError e) {
				LOG.log(Level.WARNING, "Plug-in " + className + " not loaded", e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return plugins;
	}

	/** The marked classes the first scan found: the class path stays the same while the program runs. */
	private static Set<String> markedClassNames;

	private static synchronized Set<String> markedClassNames(ClassLoader loader) {
		if (markedClassNames == null) {
			markedClassNames = scan(loader);
		}
		return markedClassNames;
	}

	private static Set<String> scan(ClassLoader loader) {
		Set<File> entries = new LinkedHashSet<>();
		for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) { //$NON-NLS-1$
			entries.add(new File(path).getAbsoluteFile());
		}
		for (ClassLoader l = loader; l != null; l = l.getParent()) {
			if (l instanceof URLClassLoader) {
				for (URL url : ((URLClassLoader) l).getURLs()) {
					try {
						entries.add(Paths.get(url.toURI()).toFile().getAbsoluteFile());
					} catch (Exception e) {
						LOG.fine("Skipped class path entry " + url); //$NON-NLS-1$
					}
				}
			}
		}
		return entries.parallelStream().flatMap(entry -> markedClassNames(entry).stream()).collect(Collectors.toCollection(LinkedHashSet::new));
	}

	private static List<String> markedClassNames(File entry) {
		List<String> names = new ArrayList<>();
		try {
			if (entry.isDirectory()) {
				Path root = entry.toPath();
				try (Stream<Path> files = Files.walk(root)) {
					for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) { //$NON-NLS-1$
						if (isMarked(Files.readAllBytes(file))) {
							names.add(toClassName(root.relativize(file).toString().replace(File.separatorChar, '/')));
						}
					}
				}
			}
			else if (entry.isFile()) {
				try (JarFile jar = new JarFile(entry)) {
					for (JarEntry jarEntry : Collections.list(jar.entries())) {
						if (!jarEntry.getName().endsWith(".class")) { //$NON-NLS-1$
							continue;
						}
						try (InputStream in = jar.getInputStream(jarEntry)) {
							if (isMarked(in.readAllBytes())) {
								names.add(toClassName(jarEntry.getName()));
							}
						}
					}
				}
			}
		} catch (IOException e) {
			LOG.log(Level.WARNING, "Class path entry " + entry + " not read", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return names;
	}

	private static String toClassName(String classFile) {
		return classFile.substring(0, classFile.length() - ".class".length()).replace('/', '.'); //$NON-NLS-1$
	}

	private static boolean isMarked(byte[] classFile) {
		return new String(classFile, StandardCharsets.ISO_8859_1).contains(MARK);
	}
}
