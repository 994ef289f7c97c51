#!/bin/sh
# Example NVS configuration script: sets the host name given in the answer file
echo "configuring NVS for $1"
