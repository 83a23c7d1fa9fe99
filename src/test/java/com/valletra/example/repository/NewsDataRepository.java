package com.valletra.example.repository;

import com.valletra.repository.DataRepository;

/**
 * news 集合的数据仓库（MyBatis 映射见 NewsDataRepository.xml）
 */
public interface NewsDataRepository extends DataRepository {
}
