-- The vocabulary and concept rows the importers look up by name or by the ids of the settings
-- key mimic.4.vitals.map. A full OMOP vocabulary load brings these rows too; the standard ids
-- are used where known, the others stand in with ids from the local block (2000000000 up).
INSERT INTO vocabulary (vocabulary_id, vocabulary_name, vocabulary_concept_id) VALUES
  ('SNOMED', 'Systematic Nomenclature of Medicine - Clinical Terms', 0),
  ('LOINC', 'Logical Observation Identifiers Names and Codes', 0),
  ('UCUM', 'Unified Code for Units of Measure', 0),
  ('Visit', 'Visit', 0),
  ('Type Concept', 'Type Concept', 0);
INSERT INTO concept (concept_id, concept_name, domain_id, vocabulary_id, concept_class_id, standard_concept, concept_code) VALUES
  (9201, 'Inpatient Visit', 'Visit', 'Visit', 'Visit', 'S', 'IP'),
  (32817, 'EHR', 'Type Concept', 'Type Concept', 'Type Concept', 'S', NULL),
  (4180186, 'English language', NULL, 'SNOMED', NULL, NULL, NULL),
  (32678, 'UTF-8', 'Metadata', NULL, NULL, NULL, NULL),
  (3027018, 'Heart rate', 'Measurement', 'LOINC', 'Clinical Observation', 'S', '8867-4'),
  (40762499, 'Oxygen saturation in Arterial blood by Pulse oximetry', 'Measurement', 'LOINC', 'Clinical Observation', 'S', '59408-5'),
  (3024171, 'Respiratory rate', 'Measurement', 'LOINC', 'Clinical Observation', 'S', '9279-1'),
  (8541, 'per minute', 'Unit', 'UCUM', 'Unit', 'S', '/min'),
  (8554, 'percent', 'Unit', 'UCUM', 'Unit', 'S', '%'),
  (2000000001, 'Research study visit document', 'Type Concept', 'SNOMED', 'Record Artifact', 'S', NULL),
  (2000000002, 'Hospital AND/OR institution', 'Place of Service', 'SNOMED', 'Location', 'S', NULL),
  (2000000003, 'Signal quality', 'Observation', 'LOINC', 'Clinical Observation', 'S', NULL),
  (2000000004, 'Research study document', 'Type Concept', 'SNOMED', 'Record Artifact', 'S', NULL),
  (2000000005, 'Lab observation numeric result', 'Type Concept', 'Type Concept', 'Observation Type', 'S', NULL),
  (2000000006, 'Lab observation concept code result', 'Type Concept', 'Type Concept', 'Observation Type', 'S', NULL),
  (2000000007, 'Derived value', 'Type Concept', 'Type Concept', 'Meas Type', 'S', NULL);
