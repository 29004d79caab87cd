#!/bin/sh
# Stand-in for the Fertagus vehicle-positions API and the CP API, which can't be reached here.
# Serves the JSON files laid out under data/ at the client's paths
# (/v2/fertagus/vehicle-positions, /api/cache/trains/active, /api/train/{id},
# /api/station/{code}/upcoming). Start it (./stubs/serve.sh [port], default 8080) and run the
# app with -Dtrains.api.base=http://127.0.0.1:8080
cd "$(dirname "$0")/data" || exit 1
exec python3 -m http.server "${1:-8080}" --bind 127.0.0.1
