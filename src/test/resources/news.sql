CREATE TABLE IF NOT EXISTS news (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    title VARCHAR(255),
    body TEXT,
    last_updated_date TIMESTAMP NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS ks_sync_news (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    last_updated_date DATETIME NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS notice LIKE news;
CREATE TABLE IF NOT EXISTS ks_sync_notice LIKE ks_sync_news;
DELETE FROM news;
DELETE FROM ks_sync_news;
DELETE FROM notice;
DELETE FROM ks_sync_notice
