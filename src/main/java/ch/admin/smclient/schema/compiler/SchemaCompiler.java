/*
 * Compiles generated Java sources held in memory by a MapVfsCodeWriter and loads the resulting
 * classes. Each map entry is registered as a source file in a MemoryResourceReader, all of them
 * are compiled together into a MemoryResourceStore, and any compile error aborts the call.
 * Otherwise a ReloadingClassLoader backed by that store loads one class per map entry. The
 * compiler and its settings are built once in the constructor and reused by every compile call.
 */
package ch.admin.smclient.schema.compiler;

import ch.admin.smclient.schema.MapVfsCodeWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.jci.ReloadingClassLoader;
import org.apache.commons.jci.compilers.CompilationResult;
import org.apache.commons.jci.compilers.JavaCompiler;
import org.apache.commons.jci.compilers.JavaCompilerFactory;
import org.apache.commons.jci.compilers.JavaCompilerSettings;
import org.apache.commons.jci.problems.CompilationProblem;
import org.apache.commons.jci.readers.MemoryResourceReader;
import org.apache.commons.jci.stores.MemoryResourceStore;

public class SchemaCompiler {
    private static final String JAVA_EXTENDSION = ".java";
    private JavaCompiler compiler;
    private JavaCompilerSettings settings;

    public SchemaCompiler() {
        // The compiler is chosen by the name "eclipse", and the settings below come from this
        // compiler's defaults with source and target level 1.5.
        compiler = new JavaCompilerFactory().createCompiler("eclipse");

        settings = compiler.createDefaultSettings();
        settings.setSourceVersion("1.5");
        settings.setTargetVersion("1.5");
    }

    public List<Class<?>> compile(MapVfsCodeWriter codeWriter)
            throws IOException {
        final MemoryResourceReader src = new MemoryResourceReader();
        MemoryResourceStore dst = new MemoryResourceStore();

        List<String> fileNames = new ArrayList<String>();
        for (Map.Entry<String, byte[]> entry : codeWriter.getMap().entrySet()) {
            // For example, the key "a.b.C.java" gives the class name "a.b.C" and the source path
            // "a/b/C.java".
            String className = FilenameUtils.removeExtension(entry.getKey());
            String javaFileName = className.replace('.', '/') + JAVA_EXTENDSION;
            src.add(javaFileName, entry.getValue());
            fileNames.add(javaFileName);
        }
        // References outside the generated set are resolved through this class's own class loader.
        CompilationResult result = compiler.compile(
                fileNames.toArray(new String[fileNames.size()]),
                src, dst, getClass().getClassLoader(), settings);

        // Only errors fail the build, and warnings are ignored; all error messages are joined one
        // per line into the exception text.
        if (result.getErrors() != null && result.getErrors().length > 0) {
            StringBuilder compileErrors = new StringBuilder();
            for (final CompilationProblem compilationProblem : result.getErrors()) {
                compileErrors.append(compilationProblem.getMessage()).append("\n");
            }

            throw new RuntimeException("could not compile the generated code "
                    + compileErrors.toString());
        }
        {
            // load the compiled classes from the in-memory store
            List<Class<?>> classes = new ArrayList<Class<?>>();
            try {
                // A fresh loader is made on each call, so classes from separate compile calls come
                // from separate loaders.
                ReloadingClassLoader classLoader = new ReloadingClassLoader(
                        getClass().getClassLoader());
                classLoader.addResourceStore(dst);
                for (Map.Entry<String, byte[]> entry : codeWriter.getMap()
                        .entrySet()) {

                    String className = FilenameUtils.removeExtension(entry
                            .getKey());
                    // The class is loaded by the same dotted name derived above, so the list
                    // follows the map's iteration order.
                    Class<?> loadClass = classLoader.loadClass(className);
                    classes.add(loadClass);
                }
            } catch (ClassNotFoundException e) {
                throw new IOException(e);
            }
            return classes;
        }
    }
}
