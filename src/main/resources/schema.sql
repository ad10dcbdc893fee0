-- The job runner's tables (schema co_tool, Hibernate's default schema). Safe to run twice.
CREATE SCHEMA IF NOT EXISTS co_tool;

CREATE TABLE IF NOT EXISTS co_tool.ClientAccount (
    id BIGSERIAL PRIMARY KEY,
    name VARCHAR(255),
    dnsName VARCHAR(255),
    version VARCHAR(64),
    externalServiceMemory INTEGER NOT NULL DEFAULT 0,
    externalServiceCpu INTEGER NOT NULL DEFAULT 0,
    externalServiceInstanceLimit INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS co_tool.SessionResource (
    id BIGSERIAL PRIMARY KEY,
    accountId BIGINT,
    name VARCHAR(255),
    capacity INTEGER,
    currentUsage INTEGER,
    parentId BIGINT REFERENCES co_tool.SessionResource (id)
);

CREATE TABLE IF NOT EXISTS co_tool.SessionInfo (
    sessionId VARCHAR(255) PRIMARY KEY,
    version INTEGER,
    accountId BIGINT,
    sessionType VARCHAR(32),
    state VARCHAR(32),
    oldState VARCHAR(32),
    priority INTEGER NOT NULL DEFAULT 0,
    scheduledAt TIMESTAMP,
    queuedAt TIMESTAMP,
    processingStartedAt TIMESTAMP,
    startedAt TIMESTAMP,
    timesOutAt TIMESTAMP,
    finishesAt TIMESTAMP,
    timeout BIGINT,
    componentVersion INTEGER NOT NULL DEFAULT 0,
    runningBy VARCHAR(255),
    processId VARCHAR(255),
    logLink TEXT,
    listenHost VARCHAR(255),
    listenPort INTEGER,
    acquiredSessionResources VARCHAR(1024)
);

CREATE TABLE IF NOT EXISTS co_tool.SessionInfoParameter (
    sessionId VARCHAR(255) NOT NULL REFERENCES co_tool.SessionInfo (sessionId) ON DELETE CASCADE,
    parameterIndex INTEGER NOT NULL,
    parameter TEXT,
    PRIMARY KEY (sessionId, parameterIndex)
);

CREATE TABLE IF NOT EXISTS co_tool.SessionInfoAttribute (
    sessionId VARCHAR(255) NOT NULL REFERENCES co_tool.SessionInfo (sessionId) ON DELETE CASCADE,
    attributeName VARCHAR(255) NOT NULL,
    attributeValue TEXT,
    PRIMARY KEY (sessionId, attributeName)
);

CREATE TABLE IF NOT EXISTS co_tool.MaintenanceJob (
    accountId BIGINT NOT NULL,
    runKey VARCHAR(64) NOT NULL,
    state VARCHAR(32),
    lastChange TIMESTAMP,
    PRIMARY KEY (accountId, runKey)
);
