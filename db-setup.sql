-- The database and user that the plugin's default config.yml names.
CREATE DATABASE IF NOT EXISTS mbans;
CREATE USER IF NOT EXISTS 'mbans'@'localhost' IDENTIFIED BY 'mbans';
GRANT ALL ON mbans.* TO 'mbans'@'localhost';
