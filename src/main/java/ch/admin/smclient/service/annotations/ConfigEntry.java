package ch.admin.smclient.service.annotations;

import ch.admin.smclient.service.BackupUtility;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a configuration key (a constant of PropertyKeys) for the status check: the configuration
 * file it is read from, whether its value names a file or directory (below the directory that the key
 * containingDirectory names, read from the same file when readDirFromProperty), the values it may take
 * (any when empty) and whether it must be set.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigEntry {

    BackupUtility.ConfigKeys location();

    boolean isFile() default false;

    String containingDirectory() default "";

    String[] validValues() default {};

    boolean required() default true;

    boolean readDirFromProperty() default true;
}
