/*
 * A filter condition made of a column, an operator, and either one value or a list of values. It
 * is built from an untyped map, such as a JSON object parsed into generic objects; callers test
 * the map with isCondition and then convert it with fromMap.
 */
package de.obrivik.bianalysis.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Condition {
    public String column;
    public String operator;
    public String value;
    public List<String> values;
    /**
     * fromMap never fills this field.
     */
    public List<Condition> conditions; // for nested structures
    
    @JsonIgnore
    public static boolean isCondition(Object obj) {
        // Only LinkedHashMap instances qualify, so any other Map implementation is rejected even
        // when it has the right keys.
        if (!(obj instanceof LinkedHashMap<?,?>))
            return false;
        
        Map<?,?> conditionMap = (Map<?,?>) obj;
        return conditionMap.containsKey("column")
                && conditionMap.containsKey("operator")
                && (conditionMap.containsKey("value") || conditionMap.containsKey("values"));
    }
    
    public static Condition fromMap(Object obj) {
        if (!(obj instanceof LinkedHashMap<?,?> map))
            return null;
        
        Condition cond = new Condition();
        // The casts throw ClassCastException when an entry holds a non-string, for example a
        // number stored under value.
        cond.column = (String) map.get("column");
        cond.operator = (String) map.get("operator");
        cond.value = (String) map.get("value");
        if (map.containsKey("values"))
            cond.values = (List<String>) map.get("values");
        else if (map.containsKey("value"))
            cond.value = (String) map.get("value");
        return cond;
    }
}
