package kd.tmc.cim.mservice.interest;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.mservice.api.BatchCalcBillIntReq;
import kd.tmc.cim.mservice.api.CalcBillIntReq;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillInfo;

/**
 * Simple interest of bills over windows: principal x annual rate / 100 x days / basis for each period of constant
 * principal, rounded to cents, summed.
 * <p>
 * Days count from a window's first day up to its end day, the end day excluded: 1 to 31 January is 30 days, and a
 * bill earns nothing on its expiry day, where the report ends a bill's window. The report takes the first period's
 * principal as the start-day amount and adds up the periods' days, so the periods join without gap or overlap.
 * A period's principal is the bill's amount less its audited decreases (releases, redemptions) dated on or before
 * the period's first day: released money earns nothing from the release date on, so a decrease dated inside the
 * window splits it in two. A window that starts after it ends gives no periods; one ending where it starts gives a
 * single period of no days.
 */
final class BillIntCalculator {

    private static final BigDecimal HUNDRED = new BigDecimal(100);
    private static final BigDecimal DEFAULT_BASIS = new BigDecimal(360);
    private static final ZoneId ZONE = ZoneId.systemDefault();

    private BillIntCalculator() {
    }

    /**
     * The interest of each requested bill found, keyed by bill id.
     *
     * @param billEntity the bills (amount, basis and the rate field)
     * @param decreaseEntity the bills lowering their principal (finbillno, amount, redeemdate, billstatus)
     * @param decreaseFilter a further condition on those, or null
     */
    static Map<Long, IntBillInfo> calc(BatchCalcBillIntReq req, String billEntity, String rateField,
                                       String decreaseEntity, QFilter decreaseFilter) {
        List<Long> ids = new ArrayList<>();
        for (CalcBillIntReq one : req.getReqs()) {
            ids.add(one.getBillId());
        }
        Map<Long, DynamicObject> bills = new HashMap<>();
        for (DynamicObject bill : QueryServiceHelper.query(billEntity, "id, amount, basis, " + rateField,
                new QFilter[]{new QFilter("id", "in", ids)})) {
            bills.put(bill.getLong("id"), bill);
        }
        Map<Long, List<DynamicObject>> decreases = new HashMap<>();
        QFilter filter = new QFilter("finbillno", "in", ids).and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        if (decreaseFilter != null) {
            filter.and(decreaseFilter);
        }
        for (DynamicObject row : QueryServiceHelper.query(decreaseEntity, "finbillno, amount, redeemdate", filter.toArray())) {
            decreases.computeIfAbsent(row.getLong("finbillno"), k -> new ArrayList<>()).add(row);
        }
        Map<Long, IntBillInfo> result = new HashMap<>();
        for (CalcBillIntReq one : req.getReqs()) {
            DynamicObject bill = bills.get(one.getBillId());
            if (bill != null) {
                result.put(one.getBillId(), calc(bill, (BigDecimal) bill.get(rateField),
                        decreases.getOrDefault(one.getBillId(), Collections.emptyList()), one.getStartDate(), one.getEndDate()));
            }
        }
        return result;
    }

    private static IntBillInfo calc(DynamicObject bill, BigDecimal rate, List<DynamicObject> decreases, Date start, Date end) {
        LocalDate first = day(start);
        LocalDate last = day(end);
        List<IntBillDetailInfo> details = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO;
        if (first.isAfter(last)) {
            return new IntBillInfo(total, details);
        }
        String basisText = bill.getString("basis");
        BigDecimal basis = basisText == null || basisText.trim().isEmpty() ? DEFAULT_BASIS : new BigDecimal(basisText.trim());
        TreeSet<LocalDate> splits = new TreeSet<>();
        for (DynamicObject decrease : decreases) {
            LocalDate on = day(decrease.getDate("redeemdate"));
            if (on.isAfter(first) && on.isBefore(last)) {
                splits.add(on);
            }
        }
        LocalDate begin = first;
        do {
            LocalDate split = splits.higher(begin);
            LocalDate stop = split == null ? last : split;
            BigDecimal principal = (BigDecimal) bill.get("amount");
            for (DynamicObject decrease : decreases) {
                if (!day(decrease.getDate("redeemdate")).isAfter(begin)) {
                    principal = principal.subtract((BigDecimal) decrease.get("amount"));
                }
            }
            int days = (int) ChronoUnit.DAYS.between(begin, stop);
            BigDecimal interest = principal.multiply(rate).multiply(BigDecimal.valueOf(days))
                    .divide(HUNDRED.multiply(basis), 2, RoundingMode.HALF_UP);
            details.add(new IntBillDetailInfo(principal, date(begin), date(stop), days, rate, interest));
            total = total.add(interest);
            begin = stop;
        } while (begin.isBefore(last));
        return new IntBillInfo(total, details);
    }

    private static LocalDate day(Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZONE).toLocalDate();
    }

    private static Date date(LocalDate day) {
        return Date.from(day.atStartOfDay(ZONE).toInstant());
    }
}
