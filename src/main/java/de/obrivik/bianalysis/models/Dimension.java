/*
 * Wraps a DimensionDto and exposes its fields through getters. It also carries the dimension's
 * attributes and its role-playing dimensions, which Spring Data treats as transient. Most getters
 * read dimensionDto directly, so an object made with the no-arg constructor needs setDimensionDto
 * before use. The isHidden, isHistorical and isRestricted getters map a null flag to false.
 * setDimensionAttributes stamps every attribute with a column alias derived from this dimension's
 * id.
 */
package de.obrivik.bianalysis.models;

import de.obrivik.bianalysis.metadata.Identifier;
import de.obrivik.bianalysis.repository.dto.DimensionDto;

import java.util.List;

import org.springframework.data.annotation.Transient;

public class Dimension {
    
    /**
     * The getters that read this DTO throw a NullPointerException while it is null.
     */
    private DimensionDto dimensionDto;
    
    @Transient
    public List<DimensionAttribute> dimensionAttributes;
    
    @Transient
    public List<DimensionDto> rolePlayingDimensions;
    
    public Dimension() {}
    
    public Dimension(DimensionDto dimDto) {
        this.setDimensionDto(dimDto);
    }
    
    public void setDimensionAttributes(List<DimensionAttribute> dimensionAttributes) {
        if (dimensionAttributes != null) {
            for (DimensionAttribute dimensionAttribute : dimensionAttributes) {
                // The alias joins the attribute's column name and this dimension's id value, so a
                // column region in a dimension whose id value is 7 gives region_7.
                // DimensionAttribute.setDimension builds the same alias from the attribute's own
                // id instead, so whichever of the two runs last decides the alias.
                dimensionAttribute.setDimensionColumnAlias(dimensionAttribute.getColumnname() + "_" + this.getId().value);
            }
        }
        // A null list is stored as it is.
        this.dimensionAttributes = dimensionAttributes;
    }
    
    public List<DimensionAttribute> getDimensionAttributes() {
        return dimensionAttributes;
    }
    public boolean isHidden() {
        // An unset flag counts as not hidden.
        if (dimensionDto.isHidden == null)
            return false;
        return dimensionDto.isHidden;
    }

    
    /* Auto-generated getters & setters */

    public DimensionDto getDimensionDto() {
        return dimensionDto;
    }

    public void setDimensionDto(DimensionDto dimensionDto) {
        this.dimensionDto = dimensionDto;
    }

    public Identifier getId() {
        return dimensionDto.id;
    }

    public String getCaption() {
        return dimensionDto.caption;
    }

    public Identifier getFactTableId() {
        return dimensionDto.factTableId;
    }

    public String getTablename() {
        return dimensionDto.tablename;
    }

    public String getDefaultRelease() {
        return dimensionDto.defaultRelease;
    }

    public String getJoincolumn() {
        return dimensionDto.joincolumn;
    }

    public String getAlias() {
        return dimensionDto.alias;
    }

    public String getDescription() {
        return dimensionDto.description;
    }

    public List<DimensionDto> getRolePlayingDimensions() {
        return rolePlayingDimensions;
    }

    public void setRolePlayingDimensions(List<DimensionDto> dtos) {
        rolePlayingDimensions = dtos;
    }

    public boolean isHistorical() {
        // An unset flag counts as not historical.
        if (dimensionDto.isHistorical == null)
            return false;
        return dimensionDto.isHistorical;
    }

    public String getConformed() {
        return dimensionDto.conformed;
    }

    public String getIdColumn() {
        return dimensionDto.idColumn;
    }

    public Integer getPosition() {
        return dimensionDto.position;
    }
    
    public boolean isRestricted() {
        // An unset flag counts as not restricted.
        if(dimensionDto.isRestricted == null)
            return false;
        else
            return dimensionDto.isRestricted;
    }
}
