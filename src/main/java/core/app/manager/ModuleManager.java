/*
 * Holds the id of the module the app is currently working with; setCurrentModule writes the public
 * field.
 */
package core.app.manager;

public class ModuleManager {
    public long currentModuleId;

    public void setCurrentModule(long moduleId) {
        currentModuleId = moduleId;
    }
}
