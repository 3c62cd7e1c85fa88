package com.welvavex.mobile.android.templates;

import android.content.Context;
import android.util.Log;

import com.welvavex.agmantra.R;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.entity.AttributeInfo;
import com.welvavex.agmantra.entity.Category;
import com.welvavex.agmantra.entity.FeatureAttribute;
import com.welvavex.agmantra.entity.JobTransaction;
import com.welvavex.agmantra.entity.PickList;
import com.welvavex.agmantra.entity.Sample;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.util.MathUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Singleton holding one editing session: the current field, job, stage, position and loaded
 * fields. templateList and flagCodes are static and shared.
 */
public final class TemplateManager {
	
	private static final int DEFAULT_CAPACITY = 5;
	private static TemplateManager instance = null;
	private static AgDatabase dataAccess = null;
	public static String message = "";
	
	// This hashtable maintains the Name-Code combinations (Flag Code types) for easy access
	private static Hashtable<String, Integer> flagCodes = new Hashtable<String, Integer>(TemplateManager.DEFAULT_CAPACITY);
	// Templates loaded from the Database
	private static List<Category> templateList = null;
	// Data Source/Template selected at run-time
	private long fieldId = 0;
	private long jobId = 0;
	// Stage is the user choice of  Category (Flag Type-aka Issue Type)
	private long stage = 5;
	// Coordinates
	private double latitude = 0.0d;
	private double longitude = 0.0d;
	// Comment entered by user
	private String comment = "";
	// Fields will be loaded and displayed to the user to fill up during a session of a particular category
	private Vector<TemplateItem> fields = new Vector<TemplateItem>();
	// Template data from XML 
	private byte[] templateData = null;
	// Template Manager title
	private String title = "Template Manager";
	/**
	 * -1 means no template row. loadTemplateId tests against it.
	 */
	public long templateRowId = -1;
	
	private Context context = null;
	
	private List<AttributeInfo> records = null;
	
	private TemplateManager(Context context) {
		this.context = context;
	}
	
	/**
	 * The first call's Context is kept and later ones are ignored. dataAccess is also set only on
	 * that call.
	 */
	public static synchronized TemplateManager getInstance(Context context) {
		if (null == instance) {
			instance = new TemplateManager(context);
			dataAccess = AgDatabase.getInstance(context);
		}
		return instance;
	}
	
	
	/**
	 * Load templates from the database into memory
	 */
	public void loadTemplates(int companyId, int regionId, String languageCode) {
		// Nothing happens before getInstance has set dataAccess, and the previous lists stay as
		// they were.
		if (null != TemplateManager.dataAccess) {
			if (null != templateList) {
				// Clears the list previously handed out by getTemplateList, so a caller holding
				// that reference sees it emptied.
				templateList.clear();
			}
			if (null != flagCodes) {
				flagCodes.clear();
			}
			
			templateList = TemplateManager.dataAccess.getCategories(companyId, regionId, languageCode);
			if (null != templateList && templateList.size()!= 0) {
				for (Category aTemplate : templateList) {
					//build the default flag codes set based on current seeded records
					if (aTemplate.getCode() < 1000) {
						flagCodes.put(aTemplate.getName(), aTemplate.getCode());
					}
				}
			}
		}
	}
	
	public long getFieldId() {
		return fieldId;
	}
	public void setFieldId(long fieldId) {
		this.fieldId = fieldId;
	}
	public long getJobId() {
		return jobId;
	}
	public void setJobId(long jobId) {
		this.jobId = jobId;
	}
	public long getStage() {
		return stage;
	}
	public void setStage(long stage) {
		this.stage = stage;
	}
	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		// Both coordinates go through roundCoordinate, so they are always kept at the same
		// precision.
		this.latitude = roundCoordinate(latitude);
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = roundCoordinate(longitude);
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	
	private double roundCoordinate(double value) {
		return MathUtil.round(value, 5);
	}
	public Vector<TemplateItem> getFields() {
		return fields;
	}
	
	/**
	 * Parses the given XML for the template and builds a vector of FieldItems for later usage.
	 */
	public boolean parseTemplate(byte[] xmlData) throws Exception {
		boolean success = true;
		// The shared fields vector is passed to the parser without being cleared first.
		if (null == xmlData || 0 == xmlData.length) {
			success = false;
		} else {
			try {
				ByteArrayInputStream is = new ByteArrayInputStream(xmlData);
				TemplateXmlParser parser = new TemplateXmlParser(is);
				success = parser.parseTemplate(fields);
			} catch (IOException e) {
				success = false;
				e.printStackTrace();
			}
		}
		return success;
	}
	
	public ArrayList<String> getFieldNames() {
		ArrayList<String> fieldNames = new ArrayList<String>();
		if (null != templateList && 0 != templateList.size()) {
			for (Category aTemplate : templateList) {
				// only pick up those that are Data Sources and not Flag Types
				if (aTemplate.getCode() < 1000) {
					fieldNames.add(aTemplate.getName());
				}
			}
		}
		return fieldNames;
	}
	
	/**
	 * @return templateList
	 */
	public List<Category> getTemplateList() {
		return templateList;
	}
	
	/**
	 * Get the name for a flag code, or an empty string if there is none.
	 * @param flagCode
	 */
	public String getNameForFlag(long flagCode) {
		String flagName = "";
		Set<Map.Entry<String, Integer>> entries = flagCodes.entrySet();
		for (Map.Entry<String, Integer> anEntry : entries) {
			if (anEntry.getValue().intValue() == flagCode) {
				flagName = anEntry.getKey();
				break;
			}
		}
		return flagName;
	}
	
	public List<AttributeInfo> getRecords() {
		return records;
	}
	
	/**
	 * Loads the fields for a particular DB template and prepares the UI for the template.
	 */
	public boolean loadFields(long templateId) {
		// The previous template's fields are dropped even when no records are found and false is
		// returned.
		fields.clear();
		boolean placed = false;
		records = getRecordsFor(templateId);
		if (null != records && 0 != records.size()) {
			for (AttributeInfo aRecord : records) {
				// A record with both flags and minValue at 0 gets no TemplateItem, so it is never
				// shown and never written by saveFields.
				if (aRecord.getFlags() == 0 && aRecord.getMinValue() == 0) {
					continue;
				}
				TemplateItem aField = new TemplateItem();
				aField.setTag(aRecord.getName());
				aField.setTemplateId(aRecord.getId());
				aField.setPosition(aRecord.getPosition());
				// The widget type comes from the position value. Any value not listed, including
				// 5, falls back to single-line text.
				switch (aRecord.getPosition()) {
					// single line edit field (eg: note)
					case 1:
						aField.setType(FieldType.kSingleLineText);
						break;
					// image
					case 2:
						aField.setType(FieldType.kImage);
						break;
					// pick list
					case 3:
						aField.setType(FieldType.kPickList);
						// A user can't choose from an composite type list
						// hence get the list immediately
						aField.getTemplateId();
						List<PickList> options = TemplateManager.dataAccess.getPickListOptions(aField.getTemplateId());
						for(PickList anItem : options) {
							aField.addItem(anItem.getName());
							// Only the attribute with id 35 records option ids next to the names.
							// Other pick lists carry names only at this point, and
							// linkDependentFields may replace their options later.
							if (aRecord.getId().longValue() == 35L) {
								aField.addItemId(anItem.getId());
							} 
						}
						break;
					// multi-line note
					case 4:
						aField.setType(FieldType.kMultiLineText);
						break;
					// display label
					case 6:
						aField.setType(FieldType.kLabel);
						break;
					default:
						aField.setType(FieldType.kSingleLineText);
						break;
				}
				aField.setDefaultValue(TemplateManager.dataAccess.getDefaultValue(aRecord));
				aField.setDataSource(TemplateManager.dataAccess.getDataSource(aRecord));
				// Precision is one-based in the record and sortOrder is zero-based, so precision 1
				// gives sortOrder 0.
				aField.setSortOrder(aRecord.getPrecision()-1);
				// if maxValue is 0 then space for input is offered
				aField.setEditable(aRecord.getMaxValue() == 0);
				// A field is required only when minValue is exactly 1.
				aField.setRequired(aRecord.getMinValue() == 1);
				// add the field to the list
				fields.add(aField);
			}
			// Linking runs only after every field is in the vector, because the dependency
			// handlers look up other fields by template id in fields.
			linkDependentFields();
			placed = true;
		}
		return placed;
	}
	
	public boolean isLocked(String flagType) {
		boolean locked = false;
		// flagType must be a name loaded into flagCodes; an unknown name throws
		// NullPointerException. In stage 6 every flag except code 6 is locked, and in any other
		// stage nothing is.
		long flagCode = flagCodes.get(flagType).intValue();
		if (6 == stage && flagCode != 6) {
			locked = true;
		}
		return locked;
	}
	
	/**
	 * Given a data source id/row id, computes the sequence number of the next available data source.
	 * Returns 1 if no count could be found in the database.
	 * 
	 * @param templateId
	 * @param stage
	 */
	public long getSequenceNumber(long templateId, long stage) {
		long sequenceNumber = 1;
		if (null != TemplateManager.dataAccess) {
			long count = TemplateManager.dataAccess.getFlagCount(templateId, stage);
			if (-1 != count) {
				// For example, 3 existing flags give sequence number 4.
				sequenceNumber = count+1;
			}
		}
		return sequenceNumber;
	}
	
	/**
	 * The flag code doubles as the stage for the count. For example, code 2 with 4 existing flags
	 * gives the flag_we text, then "-5".
	 */
	public String getFlagLabel(long templateId, long flagCode) {
		long sequenceNumber = getSequenceNumber(templateId, flagCode);
		String label = new String();
		switch ((int)flagCode) {
			// Issue
			case 1:
				label += context.getString(R.string.flag_in) + "-";
				break;
			// Weed problem
			case 2:
				label += context.getString(R.string.flag_we) + "-";
				break;
			// Disease/Stress problem
			case 3:
				label += context.getString(R.string.flag_ds) + "-";
				break;
			// Crop problem
			case 4:
				label += context.getString(R.string.flag_cr) + "-";
				break;
			// Other
			case 5:
				label += context.getString(R.string.flag_ot) + "-";
				break;
			// NDVI Reference
			case 6:
				label += context.getString(R.string.flag_nd) + "-";
				break;
			// NDVI Response
			case 7:
				label += context.getString(R.string.flag_nr) + "-";
				break;
			// unknown
			default:
				label += context.getString(com.welvavex.agcore.R.string.unknown) + "-";
				break;
		}
		label += Long.toString(sequenceNumber);
		return label;
	}
	
	public int countPickLists() {
		int count = 0;
		for (int i = 0; i < fields.size(); i++) {
			TemplateItem aField = fields.elementAt(i);
			switch (aField.getType()) {
				case kPickList:
					count++;
					break;
				default:
					// do nothing
					break;
			}
		}
		return count;
	}
	
	/**
	 * finds a field in the fields vector and returns it if there is one
	 * otherwise returns null
	 * @param tag
	 */
	public TemplateItem findField(String tag) {
		TemplateItem aField = null;
		for (int i = 0; i < fields.size(); i++) {
			aField = fields.elementAt(i);
			// The first match wins, ignoring case.
			if (aField.getTag().equalsIgnoreCase(tag)) {
				// found it!
				break;
			} else {
				// not here
				aField = null;
			}
		}
		return aField;
	}
	
	/**
	 * Load the template type id for the given job
	 */
	public boolean loadTemplateId() {
		// A feature just recorded is linked to its job without a template type yet.
		JobTransaction job = TemplateManager.dataAccess.getJobTransaction(fieldId, jobId);
		templateRowId = (null != job && null != job.getOperatorId()) ? job.getOperatorId() : -1L;
		return -1L != templateRowId;
	}
	
	/**
	 * Apply the database values for a particular job
	 */
	public void applyDbValues(boolean isEdit) {
		List<FeatureAttribute> attributes = TemplateManager.dataAccess.getFeatureAttributes(jobId);
		if (null != attributes && 0 != attributes.size()) {
			FeatureAttribute anAttribute = null;
			Iterator<FeatureAttribute> iterator = attributes.iterator();
			long attributeId = -1;
			while (iterator.hasNext()) {
				anAttribute = iterator.next();
				attributeId = anAttribute.getAttributeInfoId();
				// Each stored attribute is applied to the first field with a matching template id
				// only.
				for (TemplateItem aField : fields) {
					if (attributeId == aField.getTemplateId()) {
						// Stand alone fields are coded separate
						if (attributeId == 45L) {
							if (null == aField.getValue() ? null != anAttribute.getValue() : !aField.getValue().equals(anAttribute.getValue())) {
								aField.setValue(anAttribute.getValue());
								aField.setParentId(anAttribute.getId());
								setFieldValue(aField, anAttribute.getValue());
							}
							break;
						}
						// We support reading old data back for editing purposes so handle old fields here
						// and store them in a way the newer templates would accommodate it
						if (false == isEdit && 24L == attributeId && FieldType.kPickList == aField.getType()) {
							List<Long> values = aField.getItemIds();
							try {
								boolean found = false;
								for (Long aValue : values) {
									// The stored value is parsed only inside the loop. If the
									// field has no item ids, a non-numeric value never throws, so
									// the reverse lookup in the catch below is skipped.
									if (aValue.longValue() == Long.parseLong(anAttribute.getValue())) {
										found = true;
										break;
									}
								}
								if (found == false && values.size() > 0) {
									// Use the first one
									anAttribute.setValue(String.valueOf(values.get(0)));
								}
							} catch (NumberFormatException nfe) {
								// Ids were migrated into values, hence we need to perform a reverse lookup.
								List<PickList> options = TemplateManager.dataAccess.findPickLists(anAttribute.getValue(), anAttribute.getAttributeInfoId());
								if (options != null && options.size() > 0) {
									// The first match's reference must be numeric text. A
									// NumberFormatException thrown here is raised inside the catch
									// block, so it is not caught and leaves applyDbValues.
									List<PickList> cropTypes = TemplateManager.dataAccess.getPickLists(Long.valueOf(Long.parseLong(options.get(0).getReference())), anAttribute.getAttributeInfoId().longValue());
									ArrayList<String> cropValues = new ArrayList<String>(cropTypes.size());
									ArrayList<Long> cropIds = new ArrayList<Long>(cropTypes.size());
									for (PickList picklist : cropTypes) {
										cropValues.add(picklist.getName());
										cropIds.add(picklist.getId());
									}
									aField.setItemIds(cropIds);
									aField.setItems(cropValues);
								}
							}
						}
						// The raw stored text is set first. setFieldValue may then replace it with
						// a pick-list name.
						aField.setValue(anAttribute.getValue());
						aField.setParentId(anAttribute.getId());
						setFieldValue(aField, anAttribute.getValue());
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Save the fields in the database for the currently LOADED template
	 * 
	 * @param newItem is set to false if there was already an existing item in the DB
	 * @param operatorId
	 */
	public void saveFields(boolean newItem, long operatorId) {
		int fieldsSize = fields.size();
		if (fieldsSize > 0) {
			ArrayList<FeatureAttribute> list = new ArrayList<FeatureAttribute>(fieldsSize);
			FeatureAttribute anAttribute = null;
			for (TemplateItem aField : fields) {
				anAttribute = new FeatureAttribute();
				long parentId = aField.getParentId();
				// A parentId of -1 means there is no existing row. The id is left unset in that
				// case.
				if (-1 != parentId) {
					anAttribute.setId(Long.valueOf(parentId));
				}
				anAttribute.setFeatureId(Long.valueOf(jobId));
				anAttribute.setAttributeInfoId(Long.valueOf(aField.getTemplateId()));
				// An empty value falls back to the field's data source. Image fields store an
				// empty string instead.
				if (null == aField.getValue() || 0 == aField.getValue().length()) {
					if (FieldType.kImage != aField.getType()) {
						// Get the data source
						anAttribute.setValue(aField.getDataSource());
					} else {
						// Workaround for photo case
						anAttribute.setValue("");
					}
				} else {
					anAttribute.setValue(aField.getValue());
				}
				// Pick lists other than template 44 store the selected pick-list id instead of the
				// display text. This overrides the value chosen above, but only when an id is
				// selected. setFieldValue and updateField map such numeric ids back to names.
				if (3 == aField.getPosition() && 44L != aField.getTemplateId()) {
					long pickListId = aField.getSelectedId();
					if (-1 != pickListId) {
						anAttribute.setValue(String.valueOf(pickListId));
					}
				}
				list.add(anAttribute);
			}
			// newItem selects a plain insert. Otherwise the whole list is saved against the job,
			// field and operator.
			if (true == newItem) {
				TemplateManager.dataAccess.saveFeatureAttributes(list);
			} else {
				TemplateManager.dataAccess.saveFeatureAttributes(jobId, fieldId, operatorId, list);
			}
		}
	}
	
	/**
	 * Deletes the fields for the current job
	 */
	public void deleteFields() {
		// Nothing is deleted when no fields are loaded, even if rows exist for jobId.
		if (fields.size() > 0) {
			TemplateManager.dataAccess.deleteFeatureAttributes(jobId);
		}
	}
	
	
	/**
	 * Save the template in the database against a particular issue
	 * @param operatorId
	 */
	public void saveTemplate(long operatorId) {
		// save the operatorId against the Issue Id
		JobTransaction jobTransaction = new JobTransaction();
		// The names cross over here: the transaction's job id is this manager's fieldId and its
		// feature id is this manager's jobId. loadTemplateId reads it back with (fieldId, jobId)
		// and takes the operator id as templateRowId.
		jobTransaction.setJobId(Long.valueOf(fieldId));
		jobTransaction.setOperatorId(Long.valueOf(operatorId));
		jobTransaction.setFeatureId(Long.valueOf(jobId));
		TemplateManager.dataAccess.saveJobTransaction(jobTransaction, true);
	}
	
	

	/**
	 * Get all records for a given data source
	 * 
	 * @param templateId
	 */
	public List<AttributeInfo> getRecordsFor(long templateId) {
		return (null != TemplateManager.dataAccess) ? TemplateManager.dataAccess.getAttributeInfos(templateId) : null;
	}
	
	
	/**
	 * Updates the field
	 * 
	 * @param tag
	 * @param data
	 * @param field
	 */
	public boolean updateField(String tag, String data, TemplateItem field) {
		// getRecords returns null until loadFields has run, so loadFields must be called first.
		if (null == tag || null == data) {
			return false;
		}
		Iterator<AttributeInfo> iterator = getRecords().iterator();
		AttributeInfo anAttribute = null;
		while (iterator.hasNext()) {
			anAttribute = iterator.next();
			// The name match is case-sensitive, unlike findField.
			if (null != anAttribute && anAttribute.getName().equals(tag)) {
				break;
			} else {
				anAttribute = null;
			}
		}
		if (null == anAttribute) {
			// Could not find record
			return false;
		}
		anAttribute.setFormat(data);
		anAttribute.setFormat(TemplateManager.dataAccess.resolveFormat(anAttribute));
		long id = anAttribute.getId();
		// The id is captured before getStoredFormat and written back after it, so
		// updateAttributeInfo targets the original row whatever that call does to the record.
		anAttribute.setFormat(TemplateManager.dataAccess.getStoredFormat(anAttribute));
		anAttribute.setId(id);
		
		// Pick list support
		if (3 == anAttribute.getPosition() && 44L != anAttribute.getId()){
			String value = anAttribute.getFormat();
			if (null != value) {
				try {
					if (0 != value.trim().length()) {
						field.setSelectedId(Long.parseLong(value));
					}
				} catch (NumberFormatException e) {
					Log.e(TemplateManager.class.getSimpleName(), e.getMessage(), e);
				}
			}
		}
	
		TemplateManager.dataAccess.updateAttributeInfo(anAttribute);
		return true;
	}
	
	/**
	 * Returns null for English, for unsupported languages and for a sample type of 0. The caller
	 * then keeps the unlocalized options.
	 */
	private List<PickList> getLocalizedOptions(Sample sample) {
		long id = -1;
		List<PickList> options = null;
		String language = Locale.getDefault().getLanguage();

		// For English no translation is necessary as all text is assumed to be English as default
		if (!language.equals("en") && isLanguageSupported(language)) {
			int type = sample.getSampleCount();

			if (0 != type) {
				options = TemplateManager.dataAccess.findPickLists(language, Long.valueOf(id));
				if (null != sample) {
					// only interested in the first option
					PickList firstItem = options.get(0);
					id = firstItem.getId().longValue();
					List<Sample> samples = TemplateManager.dataAccess.getSamplesByType(28, id, type);
					Sample aSample = samples.get(0);
					int nameId = aSample.getMaxValue().intValue();
					options = TemplateManager.dataAccess.getPickLists(Long.valueOf(nameId), 24l);
				}
			}
		}
		return options;
	}
	
	
	/**
	 * Links together the UI for dependent fields. In such a scenario the selection of a field involves going 
	 * through the list of available fields to look for a dependency. This method uses the dependency definitions
	 * in the database to perform the linking and updating for each field that has a dependency on another.  
	 */
	private void linkDependentFields() {
		if (null == records || 0 == records.size()) {
			return;
		}

		// Determine the total number of fields with dependencies
		Vector<Long> fieldsToLink = new Vector<Long>(1);

		// Build a mapping of fieldId to AttributeInfo. The same mapping will be used to pull the AttributeInfo later.
		HashMap<Long, AttributeInfo> attributesMap = new HashMap<Long, AttributeInfo>(records.size());

		// Go through the records & add the ids of those records for which there exists a dependency
		AttributeInfo anAttribute = null;
		for (Iterator<AttributeInfo> iterator = records.iterator(); iterator.hasNext();) {
			anAttribute = iterator.next();
			if (null != anAttribute) {
				attributesMap.put(anAttribute.getId(), anAttribute);
				if (null != anAttribute.getDefaultValue() && 0 != anAttribute.getDefaultValue().length()) {
					fieldsToLink.add(anAttribute.getId());
				}
			}
		}
		
		// Now we have the ids of each field with a dependency
		// Time to retrieve and assign each dependency by setting their respective defaults
		Iterator<Long> fieldsIter = fieldsToLink.iterator();
		while(fieldsIter.hasNext()) {
			Long aFieldId = fieldsIter.next();
			AttributeInfo aField = attributesMap.get(aFieldId);
			// Get all linked/dependent fields
			String links = aField.getDefaultValue();

			// A non-empty default value holds comma-separated ids of the fields this one depends
			// on. For example, "24,43" applies dependency 24 and then 43, in that order. Each
			// entry must be a bare number: " 43" with a space throws NumberFormatException.
			String []dependencies = links.split(",");
			
			for (String aDependency : dependencies) {
				Long dependencyId = Long.parseLong(aDependency);
				// An id that is not among the loaded records yields null, and applyDependency
				// ignores it.
				AttributeInfo dependency = attributesMap.get(dependencyId);
				applyDependency(aField, dependency, dependencyId);
			}
		}
	}
	
	/**
	 * Take an attribute and a dependency to link them together. This insure's that
	 * they are both in alignment in relation to each other.
	 * 
	 * e.g. Field A changes from English to Metric
	 * 	    then Field B needs to be in the same Metric units
	 * @param attribute
	 * @param dependency
	 * @param id
	 */
	private void applyDependency(AttributeInfo attribute, AttributeInfo dependency, Long id) {
		// The handling depends on the dependency's id. Ids not listed below are ignored.
		if (null == dependency) {
			// No dependency to consider
			return;
		}
		long dataSourceId = -1;
		// dataSourceId is the id of the first pick list matching the attribute's data source, or
		// -1 when there is none. Only the 24 branch uses it.
		String dataSource = TemplateManager.dataAccess.getDataSource(attribute); 
		if (null != dataSource && 0 != dataSource.length()) {
			List<PickList> options = TemplateManager.dataAccess.findPickLists(dataSource, attribute.getId());
			if (null != options && 0 != options.size()) {
				dataSourceId = options.get(0).getId();
			}
		}
		Long dependencyId = dependency.getId();
		// The matching sample sets the dependency's format to its first option id. When no sample
		// matches, the dependency field keeps its selection if that value is still offered, and
		// otherwise moves to its first option.
		if (dependency.getId().longValue() == 24L) {
			if (null != dependencyId && -1 != dataSourceId) {
				// Get possible options, e.g. Field/Stage
				List<Sample> samples = TemplateManager.dataAccess.getFieldSamples(dependencyId.longValue());
				if (null != samples && 0 != samples.size()) {
					// Find out based on the attribute id & attribute value what the source's id is
					boolean found = false;
					for (Sample aField : samples) {
						if (null != aField && null != aField.getStepSize() && aField.getStepSize().intValue() == (int)dataSourceId) {
							// Found a match
							Integer type = aField.getMaxValue();
							found = true;
							List<PickList> options = TemplateManager.dataAccess.getPickLists(Long.valueOf(type.intValue()), aField.getMinValue().intValue());
							List<PickList> localizedOptions = getLocalizedOptions(aField);
							if (null != localizedOptions && 0 < localizedOptions.size()) {
								options = localizedOptions;
							}
							dependency.setFormat(String.valueOf(options.get(0).getId()));
							setFieldOptions(dependencyId.longValue(), options);
							break;
						}
					}
					if (false == found) {
						selectField(dependency.getId().longValue(), dependency.getFormat());
					}
				}
			}
		} else if (dependency.getId().longValue() == 43L) {
			id = dependency.getId();
			List<PickList> options = TemplateManager.dataAccess.getPickListOptions(id);
			if (null == options) {
				return;
			}
			for (PickList anOption : options) {
				if (null == anOption) {
					continue;
				}
				// The cast runs before the instanceof test, so the context given to getInstance
				// must be a WelvavexBaseApplication. The test below returns early only when that
				// context is null.
				WelvavexBaseApplication app =
					(WelvavexBaseApplication) context;
				if (!(app instanceof WelvavexBaseApplication)) {
					// This handles all other apps that do not use a unit system string yet
					return;
				}

				// The option name must equal "metric" or "english" exactly; the comparison is
				// case-sensitive.
				String compareTo = "metric";
				if (!app.isMetricUnits()) {
					compareTo = "english";
				}
				if (compareTo.equals(anOption.getName())) {
					List<Sample> samples = TemplateManager.dataAccess.getPickListSamples(anOption.getId().longValue());
					if (null == samples) {
						return;
					}
					for (Sample aSample : samples) {
						if (null == aSample) {
							continue;
						}
						int nameId = aSample.getMaxValue().intValue();
						List<PickList> list = TemplateManager.dataAccess.getPickLists(Long.valueOf(nameId), anOption.getId().longValue());
						// Look for a localized  string
						String currentLanguage = Locale.getDefault().getLanguage();
						if (isLanguageSupported(currentLanguage) && !currentLanguage.equals("en")) {
							// Each listed language swaps in its own list. A language that
							// isLanguageSupported accepts but that is not named here keeps the
							// list fetched above.
							if (aSample.getMaxValue().intValue() == 5) {
								if (currentLanguage.equals("bg")) {
									list = TemplateManager.dataAccess.getPickLists(Long.valueOf(175), anOption.getId().longValue());
								} else if (currentLanguage.equals("da")) {
									list = TemplateManager.dataAccess.getPickLists(Long.valueOf(176), anOption.getId().longValue());
								} else if (currentLanguage.equals("de")) {
									list = TemplateManager.dataAccess.getPickLists(Long.valueOf(177), anOption.getId().longValue());
								} else if (currentLanguage.equals("es")) {
									list = TemplateManager.dataAccess.getPickLists(Long.valueOf(178), anOption.getId().longValue());
								} else if (currentLanguage.equals("fr")) {
									list = TemplateManager.dataAccess.getPickLists(Long.valueOf(179), anOption.getId().longValue());
								} else if (currentLanguage.equals("it")) {
									list = TemplateManager.dataAccess.getPickLists(Long.valueOf(180), anOption.getId().longValue());
								} else if (currentLanguage.equals("nl")) {
									list = TemplateManager.dataAccess.getPickLists(Long.valueOf(181), anOption.getId().longValue());
								} else if (currentLanguage.equals("pl")) {
									list = TemplateManager.dataAccess.getPickLists(Long.valueOf(182), anOption.getId().longValue());
								} else if (currentLanguage.equals("pt")) {
									list = TemplateManager.dataAccess.getPickLists(Long.valueOf(183), anOption.getId().longValue());
								} else if (currentLanguage.equals("ru")) {
									list = TemplateManager.dataAccess.getPickLists(Long.valueOf(184), anOption.getId().longValue());
								} else if (currentLanguage.equals("zh")) {
									list = TemplateManager.dataAccess.getPickLists(Long.valueOf(196), anOption.getId().longValue());
								}
							} else {
								if (currentLanguage.equals("bg")) {
									list = TemplateManager.dataAccess.getPickLists(Long.valueOf(164), anOption.getId().longValue());
								} else if (currentLanguage.equals("da")) {
									list = TemplateManager.dataAccess.getPickLists(Long.valueOf(165), anOption.getId().longValue());
								} else if (currentLanguage.equals("de")) {
									list = TemplateManager.dataAccess.getPickLists(Long.valueOf(166), anOption.getId().longValue());
								} else if (currentLanguage.equals("es")) {
									list = TemplateManager.dataAccess.getPickLists(Long.valueOf(167), anOption.getId().longValue());
								} else if (currentLanguage.equals("fr")) {
									list = TemplateManager.dataAccess.getPickLists(Long.valueOf(168), anOption.getId().longValue());
								} else if (currentLanguage.equals("it")) {
									list = TemplateManager.dataAccess.getPickLists(Long.valueOf(169), anOption.getId().longValue());
								} else if (currentLanguage.equals("nl")) {
									list = TemplateManager.dataAccess.getPickLists(Long.valueOf(170), anOption.getId().longValue());
								} else if (currentLanguage.equals("pl")) {
									list = TemplateManager.dataAccess.getPickLists(Long.valueOf(171), anOption.getId().longValue());
								} else if (currentLanguage.equals("pt")) {
									list = TemplateManager.dataAccess.getPickLists(Long.valueOf(172), anOption.getId().longValue());
								} else if (currentLanguage.equals("ru")) {
									list = TemplateManager.dataAccess.getPickLists(Long.valueOf(173), anOption.getId().longValue());
								} else if (currentLanguage.equals("zh")) {
									list = TemplateManager.dataAccess.getPickLists(Long.valueOf(197), anOption.getId().longValue());
								}
							}
						}
						// Sort options
						if (null != list && list.size() > 1) {
							// Sorting runs after the language swap, so the list that gets
							// populated is ordered by its own sort names, ascending.
							Collections.sort(list, new Comparator() {
								@Override
								public int compare(Object a, Object b) {
									return compareNames((PickList)a, (PickList)b);
								}

								public int compareNames(PickList a, PickList b) {
									return a.getSortName().compareTo(b.getSortName());
								}
							});
						}
						
						// Populate them into the field
						setFieldOptions(attribute.getId().longValue(), list);
						// Only the first non-null sample of the matching option is used. The
						// return also skips any remaining options.
						return;
					}
					// No usable sample for this option, try the next one
				}
			}
		} else if (dependency.getId().longValue() == 35L) {
			// Options gathered for every item id of the dependency field are concatenated in item
			// order, and duplicates are kept. A null sample list returns without changing the
			// target field.
			Iterator<TemplateItem> iterator = fields.iterator();
			while (iterator.hasNext()) {
				TemplateItem field = iterator.next();
				if (null == field) {
					continue;
				}
				if (field.getTemplateId() == dependency.getId().longValue()) {
					List<Long> list = field.getItemIds();
					List<PickList> options = new ArrayList<PickList>();
					Iterator<Long> iter = list.iterator();
					while (iter.hasNext()) {
						Long id_ = iter.next();
						List<Sample> samples = TemplateManager.dataAccess.getPickListSamples(id_.longValue());
						if (null == samples) {
							return;
						}
						for (Sample aSample : samples) {
							if (null == aSample) { 
								continue;
							}
							long type = aSample.getMaxValue().intValue();
							options.addAll(TemplateManager.dataAccess.getPickLists(Long.valueOf(type), dependency.getId().longValue()));
						}
					}
					setFieldOptions(attribute.getId().longValue(), options);
					break;
				}
			}
		} else if (dependency.getId().longValue() == 44L) {
			// Loop to locate the selected image
			long selectedId = -1;
			Iterator<TemplateItem> iterator = fields.iterator();
			boolean found = false;
			ArrayList<String> cropOptions = null;
			while (iterator.hasNext()) {
				TemplateItem field = iterator.next();
				if (null == field) {
					continue;
				}
				if (field.getTemplateId() == dependency.getId().longValue()) {
					long imageId = field.getTemplateId();
					selectedId = field.getSelectedId();
					// Crop names are collected from every image option before the match below. The
					// target field therefore offers all crops, not only the matched one.
					cropOptions = collectValues(field, imageId);
					// Fetch actual crop based on image selected
					List<Sample> samples = TemplateManager.dataAccess.getLinkedSamples(selectedId, imageId);
					for (Sample aSample : samples) {
						List<PickList> crops = TemplateManager.dataAccess.getPickLists(Long.valueOf(aSample.getMaxValue().intValue()), imageId);
						// Only a sample that resolves to exactly one pick list counts as a match.
						if (crops.size() == 1) {
							attribute.setFormat(crops.get(0).getName());
							selectedId = crops.get(0).getId();
							found = true;
							break;
						}
					}
					if (found) {
						break;
					}
				}
			}
			if (true == found) {
				// We're going to find out for which field the dependency belong to
				Iterator<TemplateItem> iterIter = fields.iterator();
				while (iterIter.hasNext()) {
					TemplateItem field = iterIter.next();
					if (field.getTemplateId() == attribute.getId().longValue()) {
						String cropName = TemplateManager.dataAccess.getDataSource(attribute);
						field.setValue(cropName);
						field.setDataSource(cropName);
						field.setSelectedId(selectedId);
						// Change the list of options available to the user viz. All crops for the selected image
						field.setItems(cropOptions);
						break;
					}
				}
			}
		} else if (dependency.getId().longValue() == 5L) {
			// These four ids share one handler and pass the original id argument unchanged.
			applyTemplateOptions(attribute, id);
		} else if (dependency.getId().longValue() == 12L) {
			applyTemplateOptions(attribute, id);
		} else if (dependency.getId().longValue() == 19L) {
			applyTemplateOptions(attribute, id);
		} else if (dependency.getId().longValue() == 28L) {
			applyTemplateOptions(attribute, id);
		}
	}
	
	public boolean isLanguageSupported(String language) {
		return TemplateManager.dataAccess.isLanguageSupported(language);
	}
	
	/**
	 * Changes the field only when exactly one pick list exists for the language. With exactly one
	 * linked sample that sample is used; otherwise the first sample whose lookup values belong to
	 * this attribute is used.
	 */
	private void applyTemplateOptions(AttributeInfo attribute, Long templateId) {
		String language = Locale.getDefault().getLanguage();
		
		// Don't try to localize to unsupported languages as we can't
		// for example make out English from Chinese text!
		if (!isLanguageSupported(language)) {
			// Unsupported languages fall back to English text.
			language = "en";
		}
		List<PickList> options = TemplateManager.dataAccess.findPickLists(language, Long.valueOf(-1));
		if (options != null && options.size() == 1) {
			List<Sample> samples = TemplateManager.dataAccess.getLinkedSamples(options.get(0).getId().longValue(), templateId.longValue());
			Sample sample = null;
			if (samples == null || samples.size() != 1) {
				Iterator<Sample> iter = samples.iterator();
				while (iter.hasNext()) {
					Sample candidate = iter.next();

					long type = candidate.getMaxValue().intValue();
					List<PickList> lookupValues = TemplateManager.dataAccess.getPickLists(Long.valueOf(type), attribute.getId().longValue());

					if (lookupValues != null && lookupValues.size() != 0) {
						if (lookupValues.get(0).getAttributeInfoId() == attribute.getId()) {
							sample = candidate;
							break;
						}
					}
				}
			} else {
				sample = samples.get(0);
			}
			if (null != sample) {
				List<PickList> lookupValues = TemplateManager.dataAccess.getPickLists(Long.valueOf(sample.getMaxValue().intValue()), attribute.getId().longValue());
				Iterator<TemplateItem> iterator = fields.iterator();
				while (iterator.hasNext()) {
					TemplateItem field = iterator.next();
					if (field.getTemplateId() == attribute.getId().longValue()) {
						// This is where we're going to need to fetch the
						// out values and populate the combo box
						String selectedItem = TemplateManager.dataAccess.getDataSource(attribute);
						field.setValue(selectedItem);
						// The attribute's format must be empty or numeric. Other text throws
						// NumberFormatException, which is not caught here.
						long pickListId = (null != attribute && null != attribute.getFormat() &&
									 0 != attribute.getFormat().length()) ?
									Long.parseLong(attribute.getFormat()) : -1;
						field.setDataSource(selectedItem);
						field.setSelectedId(pickListId);

						// If not present in the items, then replace it
						boolean replace = false;

						// Create a string collection
						Iterator<PickList> valuesIterator = lookupValues.iterator();
						ArrayList<String> list = new ArrayList<String>(lookupValues.size());
						while (valuesIterator.hasNext()) {
							PickList aValue = valuesIterator.next();
							String value = aValue.getName();
							list.add(value);
							if (value.equals(selectedItem)) {
								replace = true;
							}
						}
						// replace is true when the current item is among the options. If it is
						// not, the first option's id and name become the selection.
						if (replace == false) {
							if (lookupValues != null && lookupValues.size() != 0) {
								field.setSelectedId(lookupValues.get(0).getId());
								field.setDataSource(lookupValues.get(0).getName());
							}
						}
						field.setItems(list);
					}
				}
			}
		}
	}
	
	
	
	/**
	 * Keeps the field's selection if the given value is among its options,
	 * otherwise selects the field's first option.
	 * 
	 * @param fieldId
	 * @param eSelectedValue
	 */
	private void selectField(long fieldId, String eSelectedValue) {
		// Only finding the saved value ends the loop. Otherwise later fields with the same id are
		// also reset to their first option.
		Iterator<TemplateItem> iterator = fields.iterator();
		while (iterator.hasNext()) {
			TemplateItem field = iterator.next();
			if (null != field && field.getTemplateId() == fieldId) {
				// read the items available for the field
				// don't modify the field items to maintain saved values
				List<String> options = field.getItems();
				String firstValue = null;
				Iterator<String> optionIter = options.iterator();
				String savedValue = null;
				while (optionIter.hasNext()) {
					String value = optionIter.next();
					if (null == firstValue) {
						firstValue = value;
					}
					if (null != value && value.equals(eSelectedValue)) {
						// save the value
						savedValue = value;
						break;
					}
					
				}
				if (null != savedValue) {
					// The saved value is still available, leave the selection as is
					break;
				}
				field.setValue(field.getItems().get(0));
				field.setDataSource(field.getItems().get(0));
				if (field.getItemIds() != null && field.getItemIds().size() > 0) {
					field.setSelectedId(field.getItemIds().get(0));
				}
			}
		}
	}
	
	/**
	 * Finds a field and replaces all of it's options with the given data.	
	 * 
	 * @param fieldId
	 * @param options
	 */
	private void setFieldOptions(long fieldId, List<PickList> options) {
		Iterator<TemplateItem> iterator = fields.iterator();
		boolean found = false;
		while (iterator.hasNext()) {
			TemplateItem field = iterator.next();
			if (null != field && field.getTemplateId() == fieldId) {
				// Items and item ids are cleared and refilled together, so an index into one
				// matches the other.
				field.getItems().clear();
				field.getItemIds().clear();
				found = false;
				String value = field.getDataSource();
				Iterator<PickList> iter = options.iterator();
				while (iter.hasNext()) {
					PickList anOption = iter.next();
					field.addItem(anOption.getName());
					field.addItemId(anOption.getId());
					// If the data source name occurs more than once, the last occurrence is
					// selected.
					if (null != value && value.equals(anOption.getName())) {
						field.setValue(anOption.getName());
						field.setSelectedId(anOption.getId());
						found = true;
					}
					
				}
				if (found == false) {
					if (options.size() > 0 ) {
						field.setValue(options.get(0).getName());
						field.setDataSource(options.get(0).getName());
						field.setSelectedId(options.get(0).getId());
						// Changing the crop resets the NDVI fields
						if (field.getTag().equals(context.getString(R.string.tag_crop))) {
							TemplateItem ndviField = findField(context.getString(R.string.tag_ndvi_nper));
							if (null != ndviField) {
								ndviField.setValue(null);
								ndviField.setDataSource(null);
								ndviField.setSelectedId(-1);
							}
							ndviField = findField(context.getString(R.string.tag_ndvi_conv));
							if (null != ndviField) {
								ndviField.setValue(null);
								ndviField.setDataSource(null);
								ndviField.setSelectedId(-1);
							}
						}
					}
				}
				found = true;
				break;
			}
		}
		if (false == found) {			
			Iterator<TemplateItem> iterat = fields.iterator();
			while (iterat.hasNext()) {
				TemplateItem field = iterat.next();
				if (null != field && field.getTemplateId() == fieldId) {
					List<String> map = field.getItems();
					
					boolean isSelected = false;
					
					// read the items available for the field
					// don't modify the field items to maintain saved values
					String value = field.getDataSource();
					int index = 0;
					Iterator<String> iter = map.iterator();
					while (iter.hasNext()) {
						String value_ = iter.next();
						
						if (value.equals(value_)) {
							field.setSelectedId(field.getItemIds().get(index).longValue());
							field.setValue(value);
							isSelected = true;
						}
						index++;
					}
					
					// If user value has not been picked, fall back to the first option
					if (false == isSelected) {
						if (map.size() > 1) {
							// Don't do anything
						}
						field.setValue(map.get(0));
						field.setDataSource(map.get(0));
						field.setSelectedId(field.getItemIds().get(0));
					}
					break;
				}
			}
		}
	}
	
	
	/**
	 * Given a TemplateItem and an id, get the names of all images and collect 
	 * that set/list & return them from a collection.
	 */
	private ArrayList<String> collectValues(TemplateItem field, long id) {
		// Only crops that resolve to exactly one pick list are collected. A crop linked to several
		// images appears once for each image.
		List<Long> list = field.getItemIds();
		ArrayList<String> collection = new ArrayList<String>(list.size());
		// Loop through possible image options
		for (Long aToken : list) {
			// get all dependencies per crop
			List<Sample> crops = TemplateManager.dataAccess.getLinkedSamples(aToken.longValue(), id);
			
			// Tie-up crops to image
			for (Sample anItem : crops) {
				List<PickList> cropValues = TemplateManager.dataAccess.getPickLists(Long.valueOf(anItem.getMaxValue().intValue()), id);
				if (cropValues.size() == 1) {
					// Add this to the collection for the wider
					// case when a given image has many crops available
					collection.add(cropValues.get(0).getName());
				}
			}
		}
		return collection;
	}
	
	/**
	 * Saves the NDVI Ref photo id for the given NDVI Response set.
	 * 
	 * @param photoId
	 */
	public void setNdviRef(String photoId) {
		// If we're editing the field id is NDVI Response
		if (6 == stage || 7 == stage) {
			List<AttributeInfo> records = TemplateManager.dataAccess.getAttributeInfos(7);
			for (AttributeInfo anAttribute : records) {
				if (anAttribute.getName().equals("NDVIRef")) {
					anAttribute.setFormat(photoId);
					TemplateManager.dataAccess.updateAttributeInfo(anAttribute);
					break;
				}
			}
			records = TemplateManager.dataAccess.getAttributeInfos(6);
			for (AttributeInfo anAttribute : records) {
				if (anAttribute.getName().equals("NDVIRef")) {
					anAttribute.setFormat(photoId);
					TemplateManager.dataAccess.updateAttributeInfo(anAttribute);
					break;
				}
			}
		}
	}
	
	/**
	 * Perform a reset of the NDVI Ref photo id for the given NDVI Response set.
	 * This allows, during migration from a older to newer NDVI scheme, to hide
	 * the linked image.
	 * 
	 * @param context
	 */
	public void clearNdviRef(Context context) {
		// If we're editing the field id is NDVI Response
		if (6 == XMLToUITemplatingActivity.getSavedFlagType(context) || 7 == XMLToUITemplatingActivity.getSavedFlagType(context)) {
			List<AttributeInfo> records = TemplateManager.dataAccess.getAttributeInfos(7);
			for (AttributeInfo anAttribute : records) {
				if (anAttribute.getName().equals("NDVIRef")) {
					TemplateManager.dataAccess.getDefaultValue(anAttribute);
					anAttribute.setFormat(TemplateManager.dataAccess.getStoredFormat(anAttribute));
					TemplateManager.dataAccess.updateAttributeInfo(anAttribute);
					break;
				}
			}
			records = TemplateManager.dataAccess.getAttributeInfos(6);
			for (AttributeInfo anAttribute : records) {
				if (anAttribute.getName().equals("NDVIRef")) {
					TemplateManager.dataAccess.getDefaultValue(anAttribute);
					anAttribute.setFormat(TemplateManager.dataAccess.getStoredFormat(anAttribute));
					TemplateManager.dataAccess.updateAttributeInfo(anAttribute);
					break;
				}
			}
		}
	}
	
	
	/**
	 * Sets the given field's value
	 * 
	 * @param item
	 * @param value
	 */
	private void setFieldValue(TemplateItem item, String value) {
		// Only pick lists other than template 44 are touched. Other fields keep the value the
		// caller already set.
		if (3 == item.getPosition() && 44L != item.getTemplateId()) {
			long valueToSet = -1;
			try {
				valueToSet = Long.parseLong(value);
			} catch (NumberFormatException e) {
				// Expect to get here
			}
			// Non-numeric text and "-1" are stored as given. Any other number is treated as a
			// pick-list id and shown by name. An unknown id leaves the value unchanged.
			if (-1 == valueToSet) {
				item.setValue(value);
			} else {
				PickList aPickList = TemplateManager.dataAccess.getPickList(Long.valueOf(valueToSet));
				if (null != aPickList) {
					item.setValue(aPickList.getName());
				}
			}
		}
	}
}
