/*
 * Holds one report template: its JSON definition, its HTML, and the definition and HTML it started
 * from. The constructor only accepts a definition that carries version, author, email and body,
 * together with non-blank HTML. The "body" and "cols" arrays are read into TemplateField lists and
 * written back whole by setBody and setColumns, or one entry at a time by replaceBodyField. reset
 * and mergeWithOriginal work from the originals supplied by setOriginal, so setOriginal has to be
 * called before either of them. Options for list fields are stored as a JSON array of label/value
 * pairs and read through OptionList.
 */
package com.obtanor.atworkseries.billing.template;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportTemplate implements Serializable {
	
	
	
	private JsonData json = new JsonData();
	private String htmlTemplate;
	private long createdAt;
	private String name;
	private boolean active;
	private String originalJson, originalHtml;
	private long templateId;
	private String type;
	private String filter;
	
	/**
	 * Validation happens before any field is set, so a failing check leaves nothing assigned; text
	 * that is not valid JSON, or a definition without "body", throws TemplateException with no
	 * message.
	 */
	public ReportTemplate(long createdAt, String name, boolean active, String jsonText, String htmlTemplate) throws TemplateException {
		
		super();
		
		//validate the template definition
		try{
			JsonData json = new JsonData(jsonText);
			if(!json.has("version")){
				throw new TemplateException("Version is required");
			}
			if(!json.has("author")){
				throw new TemplateException("Author name is required");
			}
			if(!json.has("email")){
				throw new TemplateException("Author email is required");
			}
			if(!json.has("body")){
				throw new TemplateException();
			}
			
			if(htmlTemplate == null || htmlTemplate.trim().equals("")){
				throw new TemplateException("Html template is required");
			}
			
			this.json = json;
			this.htmlTemplate = htmlTemplate;
			this.createdAt = createdAt;
			this.name = name;
			this.active = active;
			
			
		}catch(JSONException jse){
			throw new TemplateException();
		}   
		
		
	}
	
	/**
	 * Groups body fields into a TreeMap, so categories come out in sorted key order, e.g. fields
	 * with categories "b","a","b" give {"a":[2nd], "b":[1st,3rd]} with each list keeping body
	 * order. TreeMap rejects a null key, and the catch then returns the groups built so far.
	 */
	public TreeMap<String, ArrayList<TemplateField>> getFieldsGroupedByCategory(){
		
		TreeMap<String, ArrayList<TemplateField>> map = new TreeMap<String, ArrayList<TemplateField>>();
		
		try {
			ArrayList<TemplateField> fields = getBody();
			
			String category;
			for(TemplateField field : fields){
				category = field.getCategory();
				ArrayList<TemplateField> list = map.get(category);
				if(list == null){
					list = new ArrayList<TemplateField>();
				}
				
				list.add(field);
				map.put(category, list);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return map;
	}
	
	
	
	public ArrayList<TemplateField> getColumns(){
		return parseColumns(null);
	}
	
	/**
	 * A null argument means this template's own definition. Missing optional properties become ""
	 * through optString, but "key" is required; an entry without it throws and ends the loop,
	 * returning only the entries before it.
	 */
	public ArrayList<TemplateField> parseColumns(JsonData jsonToParse){
		
		ArrayList<TemplateField> fields = new ArrayList<TemplateField>();
		
		if(jsonToParse == null){
			jsonToParse = json;
		}
		
		try {
			JSONArray array = jsonToParse.getJSONArray("cols");
			for(int i=0; i<array.length(); i++){
				JSONObject jo = array.getJSONObject(i);
				String key = jo.getString("key");
				String type = jo.optString("type");
				String value = jo.optString("value");
				String label = jo.optString("label");
				String align = jo.optString("align");
				String category = jo.optString("category");
				String width = jo.optString("width");
				String show = jo.optString("show");
				TemplateField field  = new TemplateField(category, key, label, type, value, align, width, show);
				fields.add(field);
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return fields;
		
	}
	
	public ArrayList<TemplateField> getBody(){
		return parseBody(null);
	}
	
	/**
	 * Same parsing as parseColumns but over "body", and it also keeps each entry's "options" text.
	 */
	public ArrayList<TemplateField> parseBody(JsonData jsonToParse){
		
		ArrayList<TemplateField> fields = new ArrayList<TemplateField>();
		
		if(jsonToParse == null){
			jsonToParse = json;
		}
		
		try {
			JSONArray array = jsonToParse.getJSONArray("body");
			for(int i=0; i<array.length(); i++){
				JSONObject jo = array.getJSONObject(i);
				String type = jo.optString("type");
				String key = jo.getString("key");
				String value = jo.optString("value");
				String align = jo.optString("align");
				String label = jo.optString("label");
				String category = jo.optString("category");
				String options = jo.optString("options");
				String show = jo.optString("show");
				String width = jo.optString("width");
				TemplateField field = new TemplateField(category, key, label, type, value, align, width, show, options);
				fields.add(field);
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return fields;
		
	}
	
	public String getHtmlTemplate(){
		return this.htmlTemplate;
	}
	
	public String getJsonText(){
		return this.json.toString();
	}
	
	public long getCreatedAt(){
		return this.createdAt;
	}
	
	public String getName(){
		return this.name;
	}

	public boolean isActive() {
		return active;
	}
	
	/**
	 * The result follows the original definition's list and order, and for each original field
	 * with the same key as a current field, the current value, label, shown flag, align and width
	 * are copied onto it. Current fields whose key is not in the original are dropped, and
	 * original fields with no match keep their original settings. The HTML always goes back to the
	 * original.
	 */
	public void mergeWithOriginal(){
	
		JsonData origJson;
		try {
			origJson = new JsonData(originalJson);
			
			
			
			/*
			 * Phase 1
			 * first take all fields, current values(any modifications settings by user) 
			 * we will merge that with the original json settings
			 */
			
			ArrayList<TemplateField> fields = this.getBody();
			ArrayList<TemplateField> modifiedFields = parseBody(origJson);
			
			TemplateField matchField;
			for( TemplateField mf : modifiedFields ){
				matchField = null;
				
				for(TemplateField f : fields){
					if(f.getKey().equals(mf.getKey())){
						matchField = f;
						break;
					}
				}
				
				if(matchField != null){
					mf.setValue(matchField.getValue());
					mf.setLabel(matchField.getLabel());
					mf.setShown(matchField.isShown());
					mf.align = matchField.align;
					mf.width = matchField.width;
				}
			}
			
			/*
			 * End Phase 1
			 */
			
			/*
			 * Phase 2
			 * take all columns and columns merging with the modifications made by user
			 */
			
			origJson = new JsonData(originalJson);
			
			ArrayList<TemplateField> columns = this.getColumns();
			ArrayList<TemplateField> modifiedColumns = parseColumns(origJson);
			
			for( TemplateField mf : modifiedColumns ){
				matchField = null;
				
				for(TemplateField f : columns){
					if(f.getKey().equals(mf.getKey())){
						matchField = f;
						break;
					}
				}
				
				if(matchField != null){
					mf.setValue(matchField.getValue());
					mf.setLabel(matchField.getLabel());
					mf.setShown(matchField.isShown());
					mf.align = matchField.align;
					mf.width = matchField.width;
					
				}
			}
			
			/*
			 * End Phase 2
			 */
			
			this.setBody(modifiedFields);
			this.setColumns(modifiedColumns);
			
			this.htmlTemplate = this.originalHtml;
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * The HTML is restored before the JSON is parsed, so if the original JSON fails to parse, the
	 * HTML is reset while the current definition stays.
	 */
	public void reset(){
		try {
			this.htmlTemplate = originalHtml;
			this.json = new JsonData(this.originalJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Overwrites, in place, only the first body entry whose key matches; if nothing matches the
	 * definition is unchanged.
	 */
	public void replaceBodyField(TemplateField field){
		String key = field.getKey();
		try {
			JSONArray array = this.json.getJSONArray("body");
			for(int i=0; i<array.length(); i++){
				JSONObject jo = array.getJSONObject(i);
				if(jo.getString("key").equals(key)){
					//found the matching field
					array.put(i, field.toJson());
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces the whole "body" array with the given fields in list order.
	 */
	public void setBody(ArrayList<TemplateField> fields){
		try {
			
			JSONArray array = new JSONArray();
			for(TemplateField field : fields){
				array.put(field.toJson());
			}
			
			json.put("body", array);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void setType(String type){
		this.type = type;
	}
	
	/**
	 * Replaces the whole "cols" array, like setBody does for "body".
	 */
	public void setColumns(ArrayList<TemplateField> columns){
		try {
			JSONArray array = new JSONArray();
			for(TemplateField field : columns){
				array.put(field.toJson());
			}
			
			json.put("cols", array);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * One field of the template, with every property kept as a raw string; the getters supply
	 * defaults for blank values.
	 */
	public static class TemplateField implements Serializable{
		
		private String category, key, value, type, label, align, show, width, options;
		
		public TemplateField(String category, String key, String label, String type, String value, String align, String width, String show){
			
			this(category, key, label, type, value, align, width, show, null);
			
		}
		
		public TemplateField(String category, String key, String label, String type, String value, String align, String width, String show, String options){
			super();
			this.category = category;
			this.key = key;
			this.type = type;
			this.value = value;
			this.label = label;
			this.align = align;
			this.width = width;
			this.show = show;
			this.options = options;
			
			if(this.type != null){
				this.type.trim().equals("");
			}
			
			
		}
		
		/**
		 * options is written as a JSON array when non-blank and as "" otherwise; if the options
		 * text does not parse, the exception comes before that put, so the result holds every key
		 * except "options".
		 */
		public JsonData toJson(){
			
			JsonData json = new JsonData();
			
			try {
				json.put("align", align);
				json.put("category", category);
				json.put("key", key);
				json.put("label", label);
				json.put("show", show);
				json.put("type", type);
				json.put("value", value);
				json.put("width", width);
				json.put("options", (options!=null && options.trim().length()>0?new OptionList(options).toJson():""));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return json;
		}
		
		/**
		 * A blank align defaults to "l".
		 */
		public String getAlign(){
			
			if(align == null || align.trim().equals("")){
				return "l";
			}
			return this.align;
		}
		
		public String getCategory(){
			return category;
		}
		
		/**
		 * Blank gives 0 and "12" gives 12; Integer.valueOf does not trim, so " 12" or any
		 * non-numeric text throws NumberFormatException.
		 */
		public int getValueAsInt(){
			if(value == null || value.trim().equals("")){
				return 0;
			}else{
				return Integer.valueOf(value);
			}
		}
		
		
		public String getKey(){
			return key;
		}
		
		public String getLabel(){
			
			if(label == null || label.trim().equals("")){
				return "";
			}
			
			return label;
		}
		
		/**
		 * Returns the label of the first option whose value equals this field's value, or "" when
		 * there is no match or no option list.
		 */
		public String getOptionLabel(){
			Option[] optionList = getOptionList();
			for(int i=0; optionList != null && i<optionList.length; i++){
				if(value.equals(optionList[i].getValue())){
					return optionList[i].getLabel();
				}
			}
			return "";
		}
		
		public Option[] getOptionList(){
			if(options != null && options.trim().length()>0){
				try {
					return (new OptionList(options)).getOptions();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
			
		}
		
		/**
		 * Only the exact string "true" counts as shown, which matches what setShown writes.
		 */
		public boolean isShown(){
			return (show!=null && show.equals("true"));
		}
		
		public boolean isList(){
			return "list".equals(type);
		}
		
		public boolean isNumber(){
			return "number".equals(type);
		}
		
		public boolean isPercent(){
			return "percent".equals(type);
		}
		
		public boolean isText(){
			return "text".equals(type);
		}
		
		/**
		 * A blank type reports "text" here, but isText checks the raw type, so for a blank type
		 * isText is false.
		 */
		public String getType(){
			
			if(type == null || type.trim().equals("")){
				return "text";
			}
			
			return type;
		}
		
		public String getValue(){
			
			if(value == null || value.trim().equals("")){
				return "";
			}
			
			return this.value;
		}
		
		public String getWidth(){
			return width;
		}
		
		@Override
		public String toString(){
			return "category["+category+"] type["+type+"] key["+key+"] value["+value+"] show["+show+"]";
		}
		
		public void setLabel(String label){
			this.label = label;
		}
		
		public void setShown(boolean checked){
			this.show = checked+"";
		}
		
		public void setValue(String val){
			this.value = val;
		}
		
	}
	
	public static class Option implements Serializable{
		private String label, value;
		public Option(String label, String value){
			this.label = label;
			this.value = value;
		}
		
		private JsonData toJson() throws JSONException{
			JsonData jo = new JsonData();
			jo.put("label", label);
			jo.put("value", value);
			return jo;
		}
		
		public String getLabel() {
			return label;
		}

		public String getValue() {
			return value;
		}
	}
	
	/**
	 * Parsing needs every element to have string "label" and "value" entries; otherwise the
	 * constructor throws JSONException.
	 */
	public static class OptionList implements Serializable{
		private Option[] options;
		
		public OptionList(String json) throws JSONException{
			
			ArrayList<Option> list = new ArrayList<Option>();
			
			JSONArray array = new JSONArray(json);
			for( int i=0; i<array.length(); i++){
				JSONObject jo = array.getJSONObject(i);
				list.add(new Option(jo.getString("label"), jo.getString("value")));
			}
			
			options = list.toArray(new Option[list.size()]);
			
			
		}
		
		public JSONArray toJson() throws JSONException{
			
			JSONArray array = new JSONArray();
			for(Option option : options){
				array.put(option.toJson());
			}
			return array;
		}
		
		public Option[] getOptions() {
			return options;
		}
		
	}
	
	/**
	 * Marks JSONObject as Serializable so it can be a field of the Serializable template.
	 */
	@SuppressWarnings("serial")
	public static class JsonData extends JSONObject implements Serializable{
		public JsonData(){}
		public JsonData(String json) throws JSONException{
			super(json);
		}
	}
	
	@SuppressWarnings("serial")
	public class TemplateException extends Exception{
		public TemplateException(){
			
		}
		public TemplateException(String message){
			super(message);
		}
	}

	public void setTemplateId(long templateId) {
		this.templateId = templateId;
		
	}

	/**
	 * Supplies the baseline that reset and mergeWithOriginal restore from.
	 */
	public void setOriginal(String json, String html) {
		this.originalJson = json;
		this.originalHtml = html;
	}

	public void setFilter(String filter) {
		this.filter = filter;
		
	}
	
	
	

}
