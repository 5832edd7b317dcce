CREATE TABLE IF NOT EXISTS AM_GLOBALCONFIG (NAME VARCHAR(255) PRIMARY KEY, VALUE TEXT);
INSERT INTO AM_GLOBALCONFIG VALUES
('am.admin.security.Content-Security-Policy.header', 'true'),
('am.admin.security.Content-Security-Policy.value', 'script-src ''self'''),
('am.admin.security.HSTS.header', 'true'),
('am.admin.security.HSTS.value', 'max-age=31536000')
ON CONFLICT (NAME) DO NOTHING;
