/*
 * Declares the MyBatis mapper operations on Weixin send log rows: count, select, insert, update
 * and delete, by primary key or by a TWeixinSendLogExample criteria object. MyBatis generates the
 * implementation at startup, because the application scans this package for mapper interfaces.
 */
package com.calnelor.phoenix.message.repository.dao;

import com.calnelor.phoenix.message.repository.model.TWeixinSendLogEntity;
import com.calnelor.phoenix.message.repository.model.TWeixinSendLogExample;
import com.calnelor.xplatdata.base.BaseDao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TWeixinSendLogDao extends BaseDao {
    long countByExample(TWeixinSendLogExample example);

    int deleteByPrimaryKey(Long id);

    int insert(TWeixinSendLogEntity record);

    int insertSelective(TWeixinSendLogEntity record);

    List<TWeixinSendLogEntity> selectByExample(TWeixinSendLogExample example);

    TWeixinSendLogEntity selectByPrimaryKey(Long id);

    int updateByPrimaryKeySelective(TWeixinSendLogEntity record);

    int updateByPrimaryKey(TWeixinSendLogEntity record);

    TWeixinSendLogEntity selectOneByExample(TWeixinSendLogExample example);
}
