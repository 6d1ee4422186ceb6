// Stand-in for the application server's script loader: hands on to Groovy to load a script from the class path.
package de.seldelia.wwt.logic.ejb.general.custom;

import groovy.lang.GroovyClassLoader;

/**
 * Loads script classes (Groovy source on the class path) of one owner.
 *
 * @param <T> the type the scripts implement
 */
public class ScriptLoader<T> {

    private final String owner;
    private final GroovyClassLoader groovyClassLoader;

    public ScriptLoader(String owner, ClassLoader parent) {
        this.owner = owner;
        this.groovyClassLoader = new GroovyClassLoader(parent);
    }

    /**
     * @param entryPoint the script's class name, e.g. a.b.c for a/b/c.groovy
     * @return a new instance of the script class
     */
    @SuppressWarnings("unchecked")
    public synchronized T load(String entryPoint) throws ReflectiveOperationException {
        try {
            return (T) groovyClassLoader.loadClass(entryPoint).getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException ex) {
            throw new ClassNotFoundException(owner + ": no script " + entryPoint, ex);
        }
    }
}
