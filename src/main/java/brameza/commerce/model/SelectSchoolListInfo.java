/*
 * One school entry copied from a JSON object into read-only fields. Absent keys give "", so a
 * caller cannot tell a missing key from an empty value.
 */
package brameza.commerce.model;

import org.json.JSONObject;

/**
 * A school of request 62's list (schoolid, schoolname, schoolcode).
 */
public class SelectSchoolListInfo {
    private final String schoolId;
    private final String schoolName;
    private final String schoolCode;

    public SelectSchoolListInfo(JSONObject json) {
        schoolId = json.optString("schoolid");
        schoolName = json.optString("schoolname");
        schoolCode = json.optString("schoolcode");
    }

    public String getSchoolId() {
        return schoolId;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public String getSchoolCode() {
        return schoolCode;
    }
}
