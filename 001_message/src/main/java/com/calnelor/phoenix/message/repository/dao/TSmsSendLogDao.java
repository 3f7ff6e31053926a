/*
 * Declares the MyBatis mapper operations on SMS send log rows: count, select, insert, update and
 * delete, by primary key or by a TSmsSendLogExample criteria object. MyBatis builds the
 * implementation at startup through the application's mapper scan of this package.
 */
package com.calnelor.phoenix.message.repository.dao;

import com.calnelor.phoenix.message.repository.model.TSmsSendLogEntity;
import com.calnelor.phoenix.message.repository.model.TSmsSendLogExample;
import com.calnelor.xplatdata.base.BaseDao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TSmsSendLogDao extends BaseDao {
    long countByExample(TSmsSendLogExample example);

    int deleteByPrimaryKey(Long id);

    int insert(TSmsSendLogEntity record);

    int insertSelective(TSmsSendLogEntity record);

    List<TSmsSendLogEntity> selectByExample(TSmsSendLogExample example);

    TSmsSendLogEntity selectByPrimaryKey(Long id);

    int updateByPrimaryKeySelective(TSmsSendLogEntity record);

    int updateByPrimaryKey(TSmsSendLogEntity record);

    TSmsSendLogEntity selectOneByExample(TSmsSendLogExample example);
}
