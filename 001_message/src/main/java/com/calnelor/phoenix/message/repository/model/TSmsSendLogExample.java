/*
 * SMS-log criteria: createCriteria().andMobileEqualTo(m) matches rows with that mobile; a null m
 * throws, and a random mobile keeps each test's row distinct.
 */
package com.calnelor.phoenix.message.repository.model;

public class TSmsSendLogExample extends BaseExample<TSmsSendLogExample.Criteria> {

    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    public static class Criteria extends BaseExample.Criteria {

        public Criteria andMobileEqualTo(String value) {
            addCriterion("mobile =", value);
            return this;
        }
    }
}
