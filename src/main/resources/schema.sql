-- Tables of the engine's own database (PostgreSQL). Times are timestamps without time zone,
-- written and read as "yyyy-MM-dd HH:mm:ss".

-- One row per alert and incident. GB custom alerts share id "-" and time, so the incident id is
-- part of the key. tier_incident_id links the alert to a tier incident ("T..." / "TI...").
CREATE TABLE IF NOT EXISTS alerts (
    id                text NOT NULL,
    alert_type        text,
    status            text,
    tier              text,
    server            text,
    group_id          text,
    graph_id          text,
    severity          text,
    prev_severity     text,
    alert_time        timestamp NOT NULL,
    incident_id       text NOT NULL,
    alert_value       text,
    threshold         text,
    alert_message     text,
    tier_incident_id  text,
    r_name            text,
    ip                text,
    version           text,
    anomalous         integer,
    rca_flag          integer,
    PRIMARY KEY (id, alert_time, incident_id)
);
CREATE INDEX IF NOT EXISTS alerts_incident_id_idx ON alerts (incident_id);
CREATE INDEX IF NOT EXISTS alerts_tier_incident_id_idx ON alerts (tier_incident_id);

-- Server level and tier level incidents with their RCA results.
CREATE TABLE IF NOT EXISTS incidents (
    id                       text PRIMARY KEY,
    status                   text,
    remarks                  text,
    start_time               timestamp,
    end_time                 timestamp,
    root_cause               text,
    probable_root_cause      text,
    server                   text,
    tier                     text,
    all_probable_root_causes text,
    anomalous                integer,
    alert_count              integer,
    version                  text,
    graph                    text,
    ip                       text,
    rcastatus                text NOT NULL DEFAULT 'Aborted',
    system_generated_roots   text[],
    ip_rca_map               jsonb
);

-- Incidents whose alert group is still open.
CREATE TABLE IF NOT EXISTS active_incidents (
    id           text PRIMARY KEY,
    status       text,
    start_time   timestamp,
    end_time     timestamp,
    server       text,
    tier         text,
    alert_count  integer,
    anomalous    integer,
    ip           text,
    version      text
);

-- Incidents to re-analyse first. api is the DC "host:port"; status 0 pending, 2 done.
CREATE TABLE IF NOT EXISTS priority_incidents (
    incident_id  text PRIMARY KEY,
    api          text NOT NULL,
    status       integer NOT NULL DEFAULT 0
);

-- Alert filter rules per module; pattern is a regular expression.
CREATE TABLE IF NOT EXISTS filter_rules (
    module    text NOT NULL,
    positive  boolean NOT NULL,
    pattern   text NOT NULL
);

-- Custom metrics (ids start with 10101): id "grp_graph" and name "Group:Graph".
CREATE TABLE IF NOT EXISTS custom_metrics (
    metric_id    text PRIMARY KEY,
    metric_name  text NOT NULL
);

-- Back correlations: causer metric -> effect metric, ids "grp_graph". polarity and resource,
-- when set, are appended to the causer id ("grp_graph_polarity_resource"). Confidence is
-- 100 * hits / total (100 while total is 0).
CREATE TABLE IF NOT EXISTS correlation_weights (
    causer_id    text NOT NULL,
    causer_name  text,
    effect_id    text NOT NULL,
    effect_name  text,
    polarity     text,
    resource     text,
    hits         integer NOT NULL DEFAULT 0,
    total        integer NOT NULL DEFAULT 0,
    PRIMARY KEY (causer_id, effect_id)
);

-- One row per RCA beyond the server, key "GB##<rootTier>##I<n>##<incidentId>".
CREATE TABLE IF NOT EXISTS iprca (
    iprca_key                 text PRIMARY KEY,
    root_tier                 text,
    anomalous_server_ids      text[],
    non_anomalous_server_ids  text[],
    bottom_m_servers          text[]
);

-- Root tier per tier and transaction pattern ("NA" for the response time flow). tier may hold
-- "*" as wildcard. root_tier is "tier[@@level:name>...]##machineIp".
CREATE TABLE IF NOT EXISTS iprca_config (
    tier         text NOT NULL,
    pattern      text NOT NULL,
    root_tier    text NOT NULL,
    metric       text,
    transaction  text
);

-- Reference metric ("grp_graph") per transaction pattern and integration point metric.
CREATE TABLE IF NOT EXISTS iprca_reference (
    pattern           text NOT NULL,
    metric_id         text NOT NULL,
    reference_metric  text NOT NULL,
    PRIMARY KEY (pattern, metric_id)
);

-- Transaction flow graph per tier and transaction: graph "tier#@#txn->tier#@#txn, ...",
-- tier_ipmap {"tier":"ip",...}.
CREATE TABLE IF NOT EXISTS txn_flow (
    tier        text NOT NULL,
    txn         text NOT NULL,
    graph       text NOT NULL,
    tier_ipmap  text NOT NULL
);

-- Statistics of each RCA run.
CREATE TABLE IF NOT EXISTS analysis_summary (
    incident_id      text NOT NULL,
    start_time       timestamp,
    rca_duration_ms  bigint,
    metric_count     integer
);
