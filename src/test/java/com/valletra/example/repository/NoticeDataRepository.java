package com.valletra.example.repository;

import com.valletra.repository.DataRepository;

/**
 * notice 数据仓库（后台库，MyBatis 映射见 NoticeDataRepository.xml）
 */
public interface NoticeDataRepository extends DataRepository {
}
