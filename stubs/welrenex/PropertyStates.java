// Stand-in for the WelreNex ad SDK core, which is not available: only the members the project calls.
package welrenex;

import java.util.Map;

public class PropertyStates {

    private final Map<String, String> properties;

    public PropertyStates(Map<String, String> properties) {
        this.properties = properties;
    }
}
