/*
 * Declares the MyBatis mapper operations on email send log rows: counting, selecting, inserting,
 * updating and deleting by primary key or by a TEmailSendLogExample criteria object. MyBatis
 * supplies the implementation at runtime, since the application scans this package for mappers.
 * Unlike the SMS and Weixin mappers, this one also has WithBLOBs select and update variants.
 */
package com.calnelor.phoenix.message.repository.dao;

import com.calnelor.phoenix.message.repository.model.TEmailSendLogEntity;
import com.calnelor.phoenix.message.repository.model.TEmailSendLogExample;
import com.calnelor.xplatdata.base.BaseDao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TEmailSendLogDao extends BaseDao {
    long countByExample(TEmailSendLogExample example);

    int deleteByPrimaryKey(Long id);

    int insert(TEmailSendLogEntity record);

    int insertSelective(TEmailSendLogEntity record);

    List<TEmailSendLogEntity> selectByExampleWithBLOBs(TEmailSendLogExample example);

    List<TEmailSendLogEntity> selectByExample(TEmailSendLogExample example);

    TEmailSendLogEntity selectByPrimaryKey(Long id);

    int updateByPrimaryKeySelective(TEmailSendLogEntity record);

    int updateByPrimaryKeyWithBLOBs(TEmailSendLogEntity record);

    int updateByPrimaryKey(TEmailSendLogEntity record);

    TEmailSendLogEntity selectOneByExample(TEmailSendLogExample example);
}
