/*
 * Holds an action's command, its enabled flag and every extra JSON key. Jackson collects the extra
 * keys into the properties map on reading and writes them back as flat keys. The typed getters
 * look values up by name. The one-argument forms cast directly, while the forms that take a
 * default return it when the value is absent or of another kind.
 */
package net.lanlelin.ui.theme.control;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base implementation of the Action interface.
 */
@JsonTypeName("action")
public class BaseAction implements Action {

    /**
     * Keeps insertion order, so properties are written out in the order they were read or set;
     * setting an existing key replaces its value.
     */
    protected final LinkedHashMap<String, Object> properties = new LinkedHashMap<String, Object>();

    /**
     * Serialized as "disables" and left out while false, so actions are enabled unless the JSON
     * says otherwise.
     */
    @JsonProperty("disables")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    protected boolean disabled;

    @JsonProperty("cmd")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    protected String command;

    @JsonIgnore
    @Override
    public boolean isActionEnabled() {
        return !disabled;
    }

    @JsonGetter("cmd")
    @Override
    public String getActionCommand() {
        // An unset command reads as the empty string, never null.
        return command == null ? "" : command;
    }

    @JsonSetter("cmd")
    public void setActionCommand(String command) {
        // Interned, so equal commands share one String instance; null becomes the empty string.
        this.command = command == null ? "" : command.intern();
    }

    @JsonAnyGetter
    public Map<String, Object> getProperties() {
        return properties;
    }

    @JsonAnySetter
    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }
    
    @Override
    public int  getPropertyType(String name) {
        Object obj = properties.get(name);
        // Checks run Boolean, Number, String, Enum, then anything else as OBJ; a missing key or a
        // null value gives VOID.
        return  obj == null ? PROPERTY_TYPE_VOID : 
                (obj instanceof Boolean ? PROPERTY_TYPE_BOOL :  
                (obj instanceof Number ? PROPERTY_TYPE_NUMB : 
                (obj instanceof String ? PROPERTY_TYPE_STR : 
                (obj instanceof Enum ? PROPERTY_TYPE_ENUM : PROPERTY_TYPE_OBJ))));
    }

    @Override
    public Object getProperty(String name) {
        return properties.get(name);
    }

    @Override
    public boolean getPropertyBool(String name) {
        // Unboxing a missing value throws NullPointerException, and a value that is not a Boolean
        // throws ClassCastException.
        return (Boolean) properties.get(name);
    }

    @Override
    public boolean getPropertyBool(String name, boolean defv) {
        Object obj = properties.get(name);
        return obj instanceof Boolean ? (Boolean) obj: defv;
    }

    @Override
    public int getPropertyInt(String name) {
        // intValue truncates, so 2.7 reads as 2; a missing or non-numeric value throws as in
        // getPropertyBool.
        return ((Number) properties.get(name)).intValue();
    }

    @Override
    public int getPropertyInt(String name, int defv) {
        Object obj = properties.get(name);
        return obj instanceof Number ? ((Number) obj).intValue() : defv;
    }

    @Override
    public float getPropertyReal(String name) {
        return ((Number) properties.get(name)).floatValue();
    }

    @Override
    public float getPropertyReal(String name, float defv) {
        Object obj = properties.get(name);
        return obj instanceof Number ? ((Number) obj).floatValue() : defv;
    }

    @Override
    public String getPropertyString(String name) {
        Object obj = properties.get(name);
        // Any value is converted with toString, so the number 5 reads as "5".
        return  obj == null ? null : obj.toString();
    }

    @Override
    public String getPropertyString(String name, String defv) {
        Object obj = properties.get(name);
        return  obj != null ? obj.toString() : defv;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public <E extends Enum<E>> Enum<E> getPropertyEnum(String name) {
        return (Enum) properties.get(name);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public <E extends Enum<E>> Enum<E> getPropertyEnum(String name, E defv) {
        Object obj = properties.get(name);
        // The default must be non-null because its class decides which enum type is accepted; a
        // value of any other class returns the default.
        return (obj instanceof Enum && obj.getClass() == defv.getClass()) ? (Enum) obj : defv;
    }
    
}
