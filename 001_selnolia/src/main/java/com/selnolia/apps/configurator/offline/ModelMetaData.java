package com.selnolia.apps.configurator.offline;

/**
 * What the offline configurator shows of a model before loading it: the attributes of the
 * model's root element and where its file is.
 */
public class ModelMetaData {

    private String m_id;
    private String m_modelName;
    private String m_description;
    private String m_partId;
    private String m_beginDate;
    private String m_endDate;
    private String m_type;
    private String m_modelURL;
    private String m_baseURL;

    public ModelMetaData(String id, String modelName, String description, String partId, String beginDate,
                         String endDate, String type) {
        m_id = id;
        m_modelName = modelName;
        m_description = description;
        m_partId = partId;
        m_beginDate = beginDate;
        m_endDate = endDate;
        m_type = type;
    }

    public String getId() {
        return m_id;
    }

    public String getModelName() {
        return m_modelName;
    }

    public String getDescription() {
        return m_description;
    }

    public String getPartId() {
        return m_partId;
    }

    public String getBeginDate() {
        return m_beginDate;
    }

    public String getEndDate() {
        return m_endDate;
    }

    public String getType() {
        return m_type;
    }

    /**
     * The model file.
     */
    public String getModelURL() {
        return m_modelURL;
    }

    public void setModelURL(String modelURL) {
        m_modelURL = modelURL;
    }

    /**
     * The folder the configurator loads models from.
     */
    public String getBaseURL() {
        return m_baseURL;
    }

    public void setBaseURL(String baseURL) {
        m_baseURL = baseURL;
    }

    /**
     * The name the configurator loads the model by: its file below the base folder, without
     * ".xml".
     */
    public String getModelPath() {
        String path = m_modelURL == null ? "" : m_modelURL.replace('\\', '/');
        String base = m_baseURL == null ? "" : m_baseURL.replace('\\', '/');
        if (base.length() > 0 && path.startsWith(base + "/")) {
            path = path.substring(base.length() + 1);
        }
        return path.endsWith(".xml") ? path.substring(0, path.length() - 4) : path;
    }

    public void print() {
        System.out.println(toString());
    }

    public String toString() {
        return "Model [" + m_modelName + "] id=" + m_id + " sku=" + m_partId + " type=" + m_type + " from "
            + m_beginDate + " to " + m_endDate + " file=" + m_modelURL;
    }
}
