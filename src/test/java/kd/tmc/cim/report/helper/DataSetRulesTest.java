/*
 * Checks BalanceReportHelper.groupByAndSum on a small in-memory DataSet. Rows group by key, the
 * sum fields add up per key and the average fields take the mean of their non-null values, with
 * null keys gathered into one group.
 */
package kd.tmc.cim.report.helper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/** The DataSet rules the helpers rely on: grouping with sums and averages. */
class DataSetRulesTest {

    @Test
    void groupByAndSumFoldsRowsPerKeySkippingNulls() {
        // Key finbillno is a long; amount (summed) and iopv (averaged) are BigDecimal.
        RowMeta meta = new RowMeta(new String[]{"finbillno", "amount", "iopv"},
                new DataType[]{DataType.LongType, DataType.BigDecimalType, DataType.BigDecimalType});
        DataSetBuilder builder = Algo.create("t").createDataSetBuilder(meta);
        builder.append(new Object[]{1L, new BigDecimal("300"), new BigDecimal("1.00")});
        // The only iopv for key 2 is null, so its average stays null.
        builder.append(new Object[]{2L, new BigDecimal("50"), null});
        // Key 1 gives 300+200 = 500 and iopv (1.00+1.05)/2 = 1.025.
        builder.append(new Object[]{1L, new BigDecimal("200"), new BigDecimal("1.05")});
        // The two null-key rows form one group: the null amount is skipped, giving 5, and the null
        // iopv is skipped, giving 2.
        builder.append(new Object[]{null, null, new BigDecimal("2")});
        builder.append(new Object[]{null, new BigDecimal("5"), null});
        DataSet grouped = BalanceReportHelper.groupByAndSum(builder.build(), new String[]{"finbillno"},
                new String[]{"amount"}, new String[]{"iopv"});

        // The output fields are the keys, then the sums, then the averages.
        assertArrayEquals(new String[]{"finbillno", "amount", "iopv"}, grouped.getRowMeta().getFieldNames());
        List<String> rows = new ArrayList<>();
        for (Row row : grouped) {
            rows.add(row.getLong("finbillno") + ":" + row.getString("amount") + ":" + row.getString("iopv"));
        }
        assertEquals(Arrays.asList("1:500:1.025", "2:50:null", "null:5:2"), rows);
    }
}
