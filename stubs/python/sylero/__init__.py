# Stand-in package for the outside worker program's `sylero` Python package: only the modules that
# 002_sylero runs locally with `python -m sylero.<module>` live here (see each module's header).
