package io.github.cynetor.floatdeco;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import framework.HostFramework;

/**
 * The module's start: plays the framework's part under Robolectric. It loads the class named in
 * META-INF/xposed/java_init.list, calls onModuleLoaded, then the lifecycle for each entry of
 * scope.list, printing the module log.
 * Run it with: mvn test -Dtest=ModuleStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleStart {

    @Test
    public void start() throws Exception {
        HostFramework fw = new HostFramework();
        fw.loadModule();
        fw.startScope();
    }
}
