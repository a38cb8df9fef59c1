package ch.admin.smclient.schema;

import com.sun.codemodel.CodeWriter;
import com.sun.codemodel.JPackage;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class streams all the generated files into an array of bytes that are kept in a Map<String, byte[]> indexed by the
 * path of the file.
 */
public class MapVfsCodeWriter extends CodeWriter {

  private final Map<String, byte[]> map = new LinkedHashMap<String, byte[]>();
  private ByteArrayOutputStream currentBaos;
  private String currentPath;

  /**
   * Each call stores the previous file, so a file reaches the map only once the next file is
   * opened or close() runs. Package "a.b" with "C.java" gives key "a.b.C.java"; the default
   * package gives just "C.java".
   */
  public OutputStream openBinary(JPackage jpackage, String fileName) throws IOException {
    String packageName = jpackage.name();

    if (packageName.length() != 0) {
      packageName = packageName + '.';
    }

    // saves the file that was being read before this one
    if (currentBaos != null) {
      currentBaos.close();
      map.put(currentPath, currentBaos.toByteArray());
    }

    currentPath = packageName + fileName;
    currentBaos = new ByteArrayOutputStream();

    // Closing the returned stream does nothing, so a caller closing it early cannot lose the
    // buffer that is stored later.
    return new FilterOutputStream(currentBaos) {
      @Override
      public void close() {
        // don't want it closed ever
        // result is only valid in getMap() call later and
        // this ensures that the dependent objects still work.
      }
    };
  }

  @Override
  public void close() throws IOException {
    // Stores the last opened file, which no later openBinary call would store.
    if (currentBaos != null) {
      currentBaos.close();
      map.put(currentPath, currentBaos.toByteArray());
    }
  }

  /**
   * Returns a Map<String, byte[]> with the generated classes. The key is the relative path of the generated class, e.g.:
   * 'com.example.container.Container.java' and the value is an array of bytes with a compilable java class.
   * 
   * @return the generated classes as a Map<String,byte[]>
   */
  public Map<String, byte[]> getMap() {
    return map;
  }
}
