/*
 * WeChat-log criteria: createCriteria().andTouserEqualTo(o) matches rows sent to openid o; a null
 * o throws IllegalArgumentException.
 */
package com.calnelor.phoenix.message.repository.model;

public class TWeixinSendLogExample extends BaseExample<TWeixinSendLogExample.Criteria> {

    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    public static class Criteria extends BaseExample.Criteria {

        public Criteria andTouserEqualTo(String value) {
            addCriterion("touser =", value);
            return this;
        }
    }
}
