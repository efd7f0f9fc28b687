/*
 * Holds one agent's profile as plain get/set fields. AgentStore fills it from stored JSON and also
 * keeps that JSON text in json, so the full record can be passed on or saved again.
 */
package cn.com.torvefen.wanjiake.map.model;

public class Agent {
    /**
     * phoneNumber and areaCode stay null unless AgentStore finds a phone entry whose PhoneTypeId
     * is 1.
     */
    private String phoneNumber;
    private String areaCode;
    public String getPosition() {
        return position;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public String getJson() {
        return json;
    }
    /**
     * name, position and organizationName start as empty strings, so their getters return ""
     * rather than null when the source had no value; the other fields stay null until set.
     */
    private String name="";
    private String position="";
    private String json;
    public void setPosition(String position) {
        this.position = position;
    }

    public String getName() {

        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }

    public String getIndividualId() {
        return individualId;
    }

    public void setIndividualId(String individualId) {
        this.individualId = individualId;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }

    private String logo;
    private String organizationName="";
    private String individualId;
    private String organizationId;
}
