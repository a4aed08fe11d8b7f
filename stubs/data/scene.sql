-- Database rows of the stand-in's scene (stubs/data/scene.json), for the tables of src/main/resources/schema.sql.
-- Transaction flow of Checkout: WebTier calls AppTier (tiers with their colour "blue" as "*").
INSERT INTO txn_flow (tier, txn, graph, tier_ipmap) VALUES
  ('WebTier-*', 'Checkout', 'WebTier-*#@#Checkout->AppTier-*#@#Checkout', '{"WebTier-*":"127.0.0.1:8090","AppTier-*":"127.0.0.1:8090"}');
-- Back correlations (the same causers as scene.json), confidence 90 %.
INSERT INTO correlation_weights (causer_id, causer_name, effect_id, effect_name, polarity, resource, hits, total) VALUES
  ('10108_3', 'CPU Stats:CPU Utilization', '10110_2', 'Business Transaction Stats:Response Time', '1', '0', 90, 100),
  ('10120_1', 'IntegrationPoint Stats:Response Time', '10110_2', 'Business Transaction Stats:Response Time', '1', '0', 90, 100),
  ('10130_1', 'Java Exception Stats:Exceptions', '10110_2', 'Business Transaction Stats:Response Time', '1', '0', 90, 100),
  ('10120_1', 'IntegrationPoint Stats:Response Time', '10130_1', 'Java Exception Stats:Exceptions', '1', '0', 90, 100),
  ('10140_1', 'Thread Hotspot Stats:Hotspot Count', '10108_3', 'CPU Stats:CPU Utilization', '1', '0', 90, 100);
-- RCA beyond the server: PaymentDB calls lead to the DB tier, AppTierHttp calls to the AppTier, both checked on CPU.
INSERT INTO iprca_reference (pattern, metric_id, reference_metric) VALUES
  ('paymentdb', '10120_1', '10108_3'),
  ('apptierhttp', '10120_1', '10108_3');
INSERT INTO iprca_config (tier, pattern, root_tier, metric, transaction) VALUES
  ('AppTier-*', 'paymentdb', 'DBTier-blue##127.0.0.1:8090', '10108_3', '.*'),
  ('WebTier-*', 'apptierhttp', 'AppTier-blue##127.0.0.1:8090', '10108_3', '.*');
-- Alerts whose rule name starts with "Heartbeat" are dropped when fetched.
INSERT INTO filter_rules (module, positive, pattern) VALUES ('alert', false, 'Heartbeat.*');
