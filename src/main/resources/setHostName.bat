@echo off
rem setHostName.bat NAME IP LMHOSTS: rename this computer to NAME and map IP to NAME in LMHOSTS
wmic computersystem where name="%COMPUTERNAME%" call rename name="%1"
>>"%3" echo %2 %1
