/*
 * Serves the admin REST endpoints under /api/bianalysis/admin for reading and editing BI metadata:
 * fact tables, dimensions, measures, attributes and attribute groups. The authority check on the
 * class guards every endpoint. Each method passes its request parameters to the injected
 * DbMetaAdapter, which does the actual work. Saving an attribute group takes the most steps: an
 * existing group first has its old column removed, then the group is saved, two columns are
 * written for it, and the saved group is deleted again if writing those columns fails.
 */
package de.obrivik.bianalysis.rest;

import de.obrivik.bianalysis.metadata.Identifier;
import de.obrivik.bianalysis.models.Dimension;
import de.obrivik.bianalysis.models.FactTable;
import de.obrivik.bianalysis.models.Measure;
import de.obrivik.bianalysis.repository.dto.AttributeDto;
import de.obrivik.bianalysis.repository.dto.DimensionDto;
import de.obrivik.bianalysis.service.BiAnalysisRightService;
import de.obrivik.bianalysis.service.DbMetaAdapter;
import de.obrivik.bianalysis.service.IllegalMetaDataOperation;
import de.obrivik.common.NotYetImplementedException;
import de.obrivik.rest.RestControllerBase;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Spring Security evaluates this expression before any method of the class runs, so a caller
 * without this authority reaches none of the endpoints below.
 */
@PreAuthorize("hasAuthority('RIGHT_CS_BIA_ANALYSIS_MANAGE_METADATA')")
@RestController
@RequestMapping("/api/bianalysis/admin")
public class BiAnalysisAdminApi extends RestControllerBase {
    /**
     * Static, so one logger serves every instance; the base class reaches it through getLogger.
     */
    static Logger logger= Logger.getLogger(BiAnalysisAdminApi.class);
    @Autowired
    DbMetaAdapter dbAdapter;
    @Autowired
    BiAnalysisRightService rightsService;

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @RequestMapping(value ="/facttables", method= RequestMethod.GET)
    public List<FactTable> listFactTables() throws  NotYetImplementedException{
        return dbAdapter.getFactTables();
    }
    @RequestMapping(value = "/dimensions", method = RequestMethod.GET)
    public List<Dimension> listDimensions(@RequestParam("facttable_id") String factId){
        // Calls getDimensions, where BiAnalysisApi.listDimensions calls getDimensionsWithoutHidden
        // for the same fact table id.
        return dbAdapter.getDimensions(new Identifier(factId));
    }
    @RequestMapping(value = "/measures", method = RequestMethod.GET)
    public List<Measure> listMeasures(@RequestParam("facttable_id") String factId){
        return dbAdapter.getMeasures(new Identifier(factId));
    }
    @RequestMapping(value = "/attribute-group", method = RequestMethod.PUT)
    public Identifier saveAttributeGroup(@RequestBody AttributeDto attributeGroup, @RequestParam("dimension_id") Identifier dimensionId) throws IllegalMetaDataOperation {
        // An id whose composedId is non-null and not blank marks an existing group, so its old
        // column is removed before the save. A new group, with a null id or a null or blank
        // composedId, skips this step.
        if (attributeGroup.id != null && attributeGroup.id.composedId != null && !attributeGroup.id.composedId.isBlank()) {
            dbAdapter.deleteColumnForAttributeGroup(attributeGroup.id, dimensionId);
        }
        // The id returned here, not the one in the request body, is used for the columns and for
        // any rollback.
        AttributeDto savedAttribute = dbAdapter.saveAttributeGroup(attributeGroup, dimensionId);
        if (savedAttribute != null && savedAttribute.id != null){
            try {
                // Two columns are written per group, first with the flag false and then with true.
                // If either call throws, the group just saved is deleted by its id, and the
                // original exception is wrapped in the RuntimeException sent back.
                dbAdapter.saveAttributeGroupColumn(savedAttribute,  false);
                dbAdapter.saveAttributeGroupColumn(savedAttribute,  true);
            }catch (Exception e) {
                logger.error(e);
                dbAdapter.deleteAttributeGroupById(savedAttribute.id);
                throw new RuntimeException("ERROR saving the columns of Attribute Group.", e);
            }
            return savedAttribute.id;
        }else{
            // A null result or a result without an id counts as failure: the request body is
            // logged and the call ends with a RuntimeException.
            logger.error(attributeGroup);
            throw new RuntimeException("ERROR saving Attribute Group.");
        }
    }

    @RequestMapping(value = "/dimension", method = RequestMethod.PUT)
    public DimensionDto saveDimension(@RequestBody DimensionDto dimension){
        return dbAdapter.saveExistingDimensionAndOverrideFields(dimension);
    }
    @RequestMapping(value = "/attribute", method = RequestMethod.PUT)

    public AttributeDto saveAttribute(@RequestBody AttributeDto attribute, @RequestParam("dimension_id") Identifier dimensionId) {
        // Every attribute saved through this endpoint is marked custom, whatever the client sent
        // in isCustom.
        attribute.isCustom = Boolean.TRUE;
        return dbAdapter.saveAttribute(attribute);
    }

    @RequestMapping(value = "/attribute-group/validate", method = RequestMethod.PUT)
    public List<String> validateAttributeGroup(@RequestBody AttributeDto attributeGroup, @RequestParam("dimension_id") Identifier dimensionId) {
        // Runs the adapter's validation on the same body and dimension id that saveAttributeGroup
        // takes, without saving anything; the returned strings go to the client unchanged.
        return dbAdapter.validateAttributeGroup(attributeGroup, dimensionId);
    }

    @RequestMapping(value = "/attribute-group", method = RequestMethod.DELETE)

    public void deleteAttributeGroup(@RequestParam("attribute_group_id") Identifier attributeGroupId) throws IllegalMetaDataOperation {
        // The same adapter call serves as the rollback inside saveAttributeGroup.
        dbAdapter.deleteAttributeGroupById(attributeGroupId);
    }
    @RequestMapping(value = "/all-attribute-groups", method = RequestMethod.GET)
    public List<AttributeDto> listAllAttributeGroups(){
        return dbAdapter.getAttributeGroups();
    }

    @RequestMapping(value = "/dimensionAttributeValues", method = RequestMethod.GET)
    public List<String> listAttributeValues(@RequestParam("attribute_id") Identifier id) {
        // Passes an empty query string and -1 as the count, where the filtered endpoint below
        // passes the client's q and count.
        return dbAdapter.getFilteredValuesForAttribute(id, "",-1);
    }

    /**
     * Wraps each value so that the filtered endpoint returns objects with a label field instead of
     * bare strings.
     */
    public record DimensionAttributeLabel (String label){};

    @RequestMapping(value = "/filterDimensionAttributeValues", method = RequestMethod.GET)
    public List<DimensionAttributeLabel> listAttributeValues(@RequestParam("attribute_id") Identifier id,
                                               @RequestParam("q") String q,
                                               @RequestParam("l") int limit,
                                               @RequestParam("count") int count) {

        // Same Java method name as the endpoint above but mapped to another URL; q and count are
        // handed to the adapter, and each returned string becomes one DimensionAttributeLabel.
        return dbAdapter.getFilteredValuesForAttribute(id, q,count).stream().map(DimensionAttributeLabel::new).toList();
    }

    @RequestMapping(value = "/hideAttribute", method = RequestMethod.PUT)
    public void hideAttribute(@RequestBody Boolean hide, @RequestParam("attribute_id") Identifier id) throws IllegalMetaDataOperation {
        // The body is a bare JSON boolean and is passed to the adapter unchanged.
        dbAdapter.hideAttributeById(id, hide);
    }
    @RequestMapping(value = "/hideDimension", method = RequestMethod.PUT)
    public void hideDimension(@RequestBody Boolean hide, @RequestParam("dimension_id") Identifier id) throws IllegalMetaDataOperation {
        dbAdapter.hideDimensionById(id,hide);
    }

    @RequestMapping(value = "/moveAttributes", method = RequestMethod.PUT)
    public void moveAttributes(@RequestParam("attribute_id1") Identifier id1, @RequestParam("attribute_id2") Identifier id2) {
        // Swaps the stored positions of the two attributes named by attribute_id1 and
        // attribute_id2.
        dbAdapter.switchAttributePositions(id1, id2);
    }
}
