/*
 * Defines actions that Jackson reads from JSON. A type name in the default "@type" property
 * selects BaseAction, ToggleValueAction or ShowDialogAction, and input with no type name becomes a
 * BaseAction. Each action has a command, an enabled flag and named properties that are read
 * through typed getters.
 */
package net.lanlelin.ui.theme.control;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use=JsonTypeInfo.Id.NAME, include=JsonTypeInfo.As.PROPERTY, defaultImpl=BaseAction.class)
@JsonSubTypes({
    @JsonSubTypes.Type(name="action", value=BaseAction.class), 
    @JsonSubTypes.Type(name="toggle", value=ToggleValueAction.class), 
    @JsonSubTypes.Type(name="show",   value=ShowDialogAction.class)
})

/**
 * Action with a command and a set of named properties.
 */
public interface Action {
    String getActionCommand();

    boolean isActionEnabled();

    Object getProperty(String name);

    boolean getPropertyBool(String name);

    boolean getPropertyBool(String name, boolean defv);

    int getPropertyInt(String name);

    int getPropertyInt(String name, int defv);

    float getPropertyReal(String name);

    float getPropertyReal(String name, float defv);

    String getPropertyString(String name);

    String getPropertyString(String name, String defv);

    <E extends Enum<E>> Enum<E> getPropertyEnum(String name);

    <E extends Enum<E>> Enum<E> getPropertyEnum(String name, E defv);

    // Codes that getPropertyType returns for an absent value and for each kind of value.
    static final int PROPERTY_TYPE_VOID = 0;
    static final int PROPERTY_TYPE_BOOL = 1;
    static final int PROPERTY_TYPE_NUMB = 2;
    static final int PROPERTY_TYPE_STR = 3;
    static final int PROPERTY_TYPE_ENUM = 4;
    static final int PROPERTY_TYPE_OBJ = 5;

    // Reports which PROPERTY_TYPE code matches the value stored under name.
    int getPropertyType(String name);
}
