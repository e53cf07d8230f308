package kd.mmc.mds.common.util;

import kd.bos.form.operate.MutexHelper;

/**
 * Status codes of the calculation records and the lock that keeps one calculation per record.
 */
public class CalcuColumns {

    /**
     * Bill status of a calculation record.
     */
    public enum Billstatus {
        // 计划
        PLAN("B");

        private final String code;

        Billstatus(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * Calculation status of a calculation record; "A" (or empty) means idle.
     */
    public enum CalcStatus {
        // 运算中
        RUNNING("B");

        private final String code;

        CalcStatus(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * Takes the host's data mutex on the record for the operation; false when it is already held.
     */
    public static boolean createLock(String entityKey, String operationKey, String pk) {
        // The mutex is keyed by entity, record pk and operation. The message builder is dropped,
        // and only the boolean is returned.
        return MutexHelper.require(entityKey, pk, operationKey, true, new StringBuilder());
    }
}
