package com.calnelor.phoenix.message.repository.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Query criteria for the log DAOs' ...ByExample methods: the criteria groups are OR-ed, the
 * conditions inside one group AND-ed. An example with no group matches every row.
 */
public abstract class BaseExample<C extends BaseExample.Criteria> {

    private final List<C> oredCriteria = new ArrayList<>();

    public List<C> getOredCriteria() {
        return oredCriteria;
    }

    /** Starts the first group, or a detached one when a group already exists. */
    public C createCriteria() {
        C criteria = newCriteria();
        if (oredCriteria.isEmpty()) {
            oredCriteria.add(criteria);
        }
        return criteria;
    }

    public C or() {
        C criteria = newCriteria();
        oredCriteria.add(criteria);
        return criteria;
    }

    protected abstract C newCriteria();

    public static class Criteria {

        private final List<Criterion> criteria = new ArrayList<>();

        public boolean isValid() {
            return !criteria.isEmpty();
        }

        public List<Criterion> getCriteria() {
            return criteria;
        }

        /** condition is a column and operator written in code, e.g. "mobile ="; value is bound. */
        protected void addCriterion(String condition, Object value) {
            if (value == null) {
                throw new IllegalArgumentException("Value for " + condition + " cannot be null");
            }
            criteria.add(new Criterion(condition, value));
        }
    }

    public static class Criterion {

        private final String condition;

        private final Object value;

        Criterion(String condition, Object value) {
            this.condition = condition;
            this.value = value;
        }

        public String getCondition() {
            return condition;
        }

        public Object getValue() {
            return value;
        }
    }
}
