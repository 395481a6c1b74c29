-- Repository of DBBinXMLMetadataProviderImpl: namespace ids, element and attribute tokens, and
-- registered schemas. Run it once on the database the provider connects to.
-- Namespace ids 1 to 8 are the predefined ones of the token manager; new ones count up from 9.

CREATE TABLE binxml_namespace (
  id   BIGINT PRIMARY KEY,
  uri  VARCHAR(4000) NOT NULL UNIQUE
);

CREATE TABLE binxml_token (
  id          BIGINT PRIMARY KEY,
  nsid        BIGINT NOT NULL REFERENCES binxml_namespace (id),
  local_name  VARCHAR(4000) NOT NULL,
  is_attr     BOOLEAN NOT NULL
);

CREATE TABLE binxml_schema (
  vocab_id     VARBINARY(16) PRIMARY KEY,
  schema_key   VARCHAR(4000) NOT NULL UNIQUE,
  schema_text  CLOB NOT NULL
);

INSERT INTO binxml_namespace (id, uri) VALUES (1, 'http://www.w3.org/XML/1998/namespace');
INSERT INTO binxml_namespace (id, uri) VALUES (2, 'http://www.w3.org/XML/2000/xmlns/');
INSERT INTO binxml_namespace (id, uri) VALUES (3, 'http://www.w3.org/2001/XMLSchema-instance');
INSERT INTO binxml_namespace (id, uri) VALUES (4, 'http://www.w3.org/2001/XMLSchema');
INSERT INTO binxml_namespace (id, uri) VALUES (5, 'http://xmlns.oracle.com/2004/csx');
INSERT INTO binxml_namespace (id, uri) VALUES (6, 'http://xmlns.oracle.com/xdb');
INSERT INTO binxml_namespace (id, uri) VALUES (7, '');
INSERT INTO binxml_namespace (id, uri) VALUES (8, 'http://www.w3.org/2001/XInclude');
