-- KSearch core 的表结构（MariaDB / MySQL）；同步表 ks_sync_{docType} 由 IndexTableRepository.createSynchronizeTable 按需创建

-- 搜索日志
CREATE TABLE IF NOT EXISTS ks_search_log (
    log_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    library VARCHAR(64),
    doc_type VARCHAR(64),
    query TEXT,
    collect INT,
    past INT,
    create_time DATETIME
) DEFAULT CHARSET=utf8mb4;
