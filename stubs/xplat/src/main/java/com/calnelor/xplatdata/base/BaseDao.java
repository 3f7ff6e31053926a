// Stands in for the maker's shared data library (com.calnelor.xplatdata), which can't be had.
// The DAOs of 001_message extend it and call none of its members.
package com.calnelor.xplatdata.base;

public interface BaseDao {
}
