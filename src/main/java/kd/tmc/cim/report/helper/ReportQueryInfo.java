/*
 * Mutable holder for a report query's org root id, org id list and exchange table id. Each setter
 * returns this so calls can chain, as build does for the first two.
 */
package kd.tmc.cim.report.helper;

import java.util.List;

/**
 * @Description: Report查询信息
 */
public class ReportQueryInfo {
    private String orgRootId;
    private List<Long> orgIds;
    /**
     * Stays null until setExchageTableId is called, because build does not set it.
     */
    private Long exchageTableId;
    
    public static ReportQueryInfo build(String orgRootId, List<Long> orgIds){
        return new ReportQueryInfo().setOrgRootId(orgRootId).setOrgIds(orgIds);
    }
    
    public String getOrgRootId() {
        return orgRootId;
    }

    public ReportQueryInfo setOrgRootId(String orgRootId) {
        this.orgRootId = orgRootId;
        return this;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public ReportQueryInfo setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
        return this;
    }

    public Long getExchageTableId() {
        return exchageTableId;
    }

    public ReportQueryInfo setExchageTableId(Long exchageTableId) {
        this.exchageTableId = exchageTableId;
        return this;
    }

}
