-- Users of the support tool. ChangeSupportToolUserPassword reads the salt of "admin" and stores
-- its SHA-256 salted password hash (64 hex characters).
CREATE TABLE assaabloy_supporttool_user (
	user_name VARCHAR(64) PRIMARY KEY,
	password VARCHAR(64),
	salt VARCHAR(64)
);
