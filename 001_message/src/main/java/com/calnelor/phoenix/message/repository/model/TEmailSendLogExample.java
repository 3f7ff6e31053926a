/*
 * Email-log criteria: createCriteria().andSubjectEqualTo(s) builds a one-group example matching
 * rows whose subject equals s; a null s throws.
 */
package com.calnelor.phoenix.message.repository.model;

public class TEmailSendLogExample extends BaseExample<TEmailSendLogExample.Criteria> {

    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    public static class Criteria extends BaseExample.Criteria {

        public Criteria andSubjectEqualTo(String value) {
            addCriterion("subject =", value);
            return this;
        }
    }
}
