/*
 * Builds the visit record requests on top of BaseService. The four paged lists send the key with
 * its placeholders and the path with the page numbers filled in, so the listener can tell the
 * lists apart by key whatever page was asked for. The org and company lookups and the two commands
 * use their path as key.
 */
package com.miriren.visitor.api;

import com.trello.rxlifecycle.components.support.RxAppCompatActivity;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.listener.HttpOnNextListener;

import rx.Subscription;

/**
 * 访问记录、小区、公司，提交和审批访问申请
 */
public class RecordRequest extends BaseService {

    public RecordRequest(HttpOnNextListener listener, RxAppCompatActivity activity) {
        super(listener, activity);
    }

    /** Visits to or by the current user with the given status. */
    public Subscription requestRecords(int pageNum, int pageSize, String status) {
        // For pageNum 2 and pageSize 10 the path becomes
        // visitorRecord/peopleIInterviewedRecord/2/10, while the key the listener sees keeps the
        // braces.
        String key = "visitorRecord/peopleIInterviewedRecord/{pageNum}/{pageSize}";
        return get(key, page(key, pageNum, pageSize), "cstatus", status);
    }

    /** Visits to the current user. */
    public Subscription getAllVisits(int pageNum, int pageSize) {
        String key = "visitorRecord/visitMyPeople/{pageNum}/{pageSize}";
        return get(key, page(key, pageNum, pageSize));
    }

    /** The current user's own visits. */
    public Subscription getInterviewedVisits(int pageNum, int pageSize) {
        String key = "visitorRecord/peopleIInterviewed/{pageNum}/{pageSize}";
        return get(key, page(key, pageNum, pageSize));
    }

    /** Visits to the current user's company. */
    public Subscription getCompanyVisits(int pageNum, int pageSize) {
        String key = "visitorRecord/visitMyCompany/{pageNum}/{pageSize}";
        return get(key, page(key, pageNum, pageSize));
    }

    public Subscription getOrgs(String cityName) {
        return get("org/findByCity", "org/findByCity", "city", cityName);
    }

    public Subscription getCompanies(long orgId) {
        return get("company/findByOrg", "company/findByOrg", "orgId", String.valueOf(orgId));
    }

    /** startDate and endDate are null unless dateType is LIMIT_PERIOD. */
    public Subscription submitVisit(long userId, long companyId, String tel, String dateType,
                                    String startDate, String endDate, String orgCode) {
        // Parameters go as name, value pairs, so each name must stay just before its value; the
        // numeric ids are turned into text here.
        return post("visitorRecord/add", "visitorRecord/add", "userId", String.valueOf(userId),
                "companyId", String.valueOf(companyId), "tel", tel, "dateType", dateType,
                "startDate", startDate, "endDate", endDate, "orgCode", orgCode);
    }

    /** Approves or rejects (with reason) the visit; startDate and endDate as in submitVisit. */
    public Subscription updateApply(int visitId, String cstatus, String reason, String dateType,
                                    String startDate, String endDate) {
        // reason, startDate and endDate go in the same pairs whether the visit is approved or
        // rejected; the caller decides which of them carry values.
        return post("visitorRecord/updateStatus", "visitorRecord/updateStatus", "id", String.valueOf(visitId),
                "cstatus", cstatus, "reason", reason, "dateType", dateType, "startDate", startDate, "endDate", endDate);
    }
}
