package de.obrivik.bianalysis.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Fields holding their default (null, or false for isElse) are left out when serialized.
 */
@JsonInclude(JsonInclude.Include.NON_DEFAULT) 
public class CriteriaGroup {
   
    public String caption;
    public String logic;
    public boolean isElse;
    public List<Object> conditions;
    
    /** A map is treated as a group if it carries conditions or a logical operator,
     * which makes the structure recursive. */
    @JsonIgnore
    public static boolean isGroup(Object obj) {
        // A map with neither conditions nor logic is not a group, even if it has a caption.
        if ( ! (obj instanceof LinkedHashMap<?,?> map))
            return false;
        else
            return map.containsKey("conditions") || map.containsKey("logic");
    }
    
    @JsonIgnore
    public static CriteriaGroup fromMap(Object obj) {
        if (!(obj instanceof LinkedHashMap<?,?> map))
            return null;

        CriteriaGroup group = new CriteriaGroup();
        group.caption = (String)map.get("caption");
        group.logic = (String)map.get("logic");
        // An absent isElse keeps the default false.
        var isElseBool = (Boolean)map.get("isElse");
        if (isElseBool != null)
            group.isElse = isElseBool;
        // Nested entries are kept as generic objects and converted when needed
        group.conditions = (List<Object>)map.get("conditions");
        return group;        
    }
}
